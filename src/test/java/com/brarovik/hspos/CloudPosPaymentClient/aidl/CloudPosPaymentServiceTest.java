/*
 * Binds the payment service by its action intent, as a client app would, and checks the replies
 * that come back without running a transaction: terminal info, a transact of an unlisted type,
 * malformed JSON, a zero amount, requests missing what their calls need, and a reversal with no
 * sale running.
 */
package com.brarovik.hspos.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.IBinder;

import com.brarovik.hspos.bank.PosApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Another app binds the payment service by its action and calls ICloudPay with JSON: the answers that
 * need no transaction.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPosPaymentServiceTest {
	private final PosApplication app = PosApplication.getInstance();
	private ICloudPay pay;

	@Before
	public void setUp() throws Exception {
		Intent intent = new Intent("com.brarovik.hspos.CloudPosPaymentService").setPackage("com.brarovik.hspos");
		// Robolectric builds and creates the service; calling onBind directly hands back its
		// binder, so every ICloudPay call below runs on the test thread.
		IBinder binder = Robolectric.buildService(CloudPosPaymentService.class, intent).create().get().onBind(intent);
		pay = ICloudPay.Stub.asInterface(binder);
	}

	@Test
	public void posInfoAndRequestChecks() throws Exception {
		JSONObject info = new JSONObject(pay.getPOSInfo("{}"));
		assertEquals("00", info.getString("RespCode"));
		assertEquals(app.terminalParams.getString(1), info.getString("MerchantID"));
		assertEquals(app.terminalParams.getString(2), info.getString("TerminalID"));
		assertEquals("0", info.getString("SignOn"));
		// transact takes the type from the request
		assertEquals(app.terminalParams.getString(2), new JSONObject(pay.transact("{\"TransType\":99}")).getString("TerminalID"));

		// The request is cut-off JSON; it is answered with code 101 and no exception reaches the
		// caller.
		assertEquals("101", new JSONObject(pay.payCash("{TransAmount")).getString("RespCode"));
		JSONObject amount = new JSONObject(pay.payCash("{\"TransAmount\":0}"));
		assertEquals("FF", amount.getString("RespCode"));
		assertEquals("金额格式错误", amount.getString("RespDesc"));
		// Refund, settle and reversal each lack what they need, and each gets its own code: 108,
		// 109 and 114.
		assertEquals("108", new JSONObject(pay.refund("{\"AdminPass\":\"x\"}")).getString("RespCode"));
		assertEquals("109", new JSONObject(pay.settle("{}")).getString("RespCode"));
		assertEquals("114", new JSONObject(pay.doReverse("{}")).getString("RespCode"));
		// getPayInfo answers null, not JSON text.
		assertNull(pay.getPayInfo("{}"));
	}
}
