package com.brarovik.hspos.CloudPosPaymentClient.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.EditText;

import com.brarovik.hspos.R;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.db.Operator;
import com.brarovik.hspos.host.HostStandIn;
import com.brarovik.hspos.ui.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A client signs an operator in, pays by card, voids the sale, refunds, asks the balance and settles
 * through the bound service: each call returns when the transaction that it started in the app ends
 * (a JVM per test class: the app's state is static).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPosPaymentServicePayTest {
	private static final String CARD = "6212345678901234567=3012101000000000";
	private final PosApplication app = PosApplication.getInstance();
	private ActivityController<MainActivity> main;
	private ICloudPay pay;
	private final List<String> screens = new ArrayList<>();
	private final List<String> confirmed = Arrays.asList("CardInfoAction", "TransPreCheck", "BatchSummary", "ResultAction",
			"RechargeConfirmAction");
	private final Map<String, String> typed = new HashMap<>();

	@Before
	public void setUp() throws Exception {
		app.terminalParams.setString(3, "127.0.0.1");
		app.terminalParams.setInt(18, HostStandIn.start());
		main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent = new Intent("com.brarovik.hspos.CloudPosPaymentService").setPackage("com.brarovik.hspos");
		IBinder binder = Robolectric.buildService(CloudPosPaymentService.class, intent).create().get().onBind(intent);
		pay = ICloudPay.Stub.asInterface(binder);
		Controller.addOutboxHandler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 102010)
					screens.add(((Bundle) msg.obj).getString("sTag"));
				return true;
			}
		}, 2000);
	}

	@Test
	public void operatorSignsInPaysVoidsRefundsAndSettles() throws Exception {
		app.operatorDao.addOperator(new Operator("01", "0000"));
		app.operators = app.operatorDao.queryAll(true);
		JSONObject login = call("login", "{\"OptCode\":\"01\",\"OptPass\":\"0000\"}");
		assertEquals(login.toString(), "00", login.getString("RespCode"));
		assertEquals(1, login.getInt("OperatorType"));
		assertTrue(app.terminalParams.isSecondarySwitchOn(0));

		System.setProperty("hspos.pinpad.pin", "123456");
		// a reversal asked on another binder thread while the sale runs waits for it
		FutureTask<String> reverse = new FutureTask<>(() -> {
			while (app.getTransType() != 1)
				Thread.sleep(5);
			return pay.doReverse("{}");
		});
		new Thread(reverse).start();
		JSONObject sale = call("payCash", "{\"TransAmount\":100,\"cardInfo2\":\"" + CARD + "\"}");
		assertEquals(sale.toString(), "00", sale.getString("RespCode"));
		assertEquals("000000000100", sale.getString("TransAmount"));
		assertEquals("6212345678901234567", sale.getString("CardNum"));
		assertEquals("114", new JSONObject(reverse.get()).getString("RespCode"));

		// the void asks for the card again: the customer swipes it
		File swipes = File.createTempFile("hspos-msr", ".txt");
		Files.write(swipes.toPath(), (CARD + "\n").getBytes(StandardCharsets.US_ASCII));
		System.setProperty("hspos.msr.in", swipes.getPath());
		JSONObject cancel = call("consumeCancel", "{\"OriTraceNo\":" + Integer.parseInt(sale.getString("CertNum"))
				+ ",\"AdminPass\":\"" + app.terminalParams.getString(7) + "\"}");
		assertEquals(cancel.toString(), "00", cancel.getString("RespCode"));
		assertEquals(sale.getString("CertNum"), cancel.getString("OldTrace"));

		// the refund: the customer swipes, the user types the sale's reference number and date
		Files.write(swipes.toPath(), (CARD + "\n").getBytes(StandardCharsets.US_ASCII));
		typed.put("OriginalReferenceNoAction", sale.getString("ReferCode"));
		typed.put("OriginalTransDateAction", sale.getString("TransDate"));
		JSONObject refund = call("refund", "{\"TransAmount\":50,\"AdminPass\":\"" + app.terminalParams.getString(7) + "\"}");
		assertEquals(refund.toString(), "00", refund.getString("RespCode"));
		assertEquals(sale.getString("ReferCode"), refund.getString("OldRRN"));

		// transact runs the type it is given: a balance inquiry
		Files.write(swipes.toPath(), (CARD + "\n").getBytes(StandardCharsets.US_ASCII));
		JSONObject balance = call("transact", "{\"TransType\":0}");
		assertEquals(balance.toString(), "00", balance.getString("RespCode"));
		assertTrue(balance.toString(), balance.has("BalanceAmount"));

		JSONObject settle = call("settle", "{}");
		assertEquals(settle.toString(), "00", settle.getString("RespCode"));
		assertEquals(settle.toString(), 1, settle.getInt("BatchNum"));
	}

	/** Calls a method off the main thread, as a client does, and plays Android's part until it returns. */
	private JSONObject call(final String method, final String json) throws Exception {
		FutureTask<String> reply = new FutureTask<>(() ->
				(String) ICloudPay.class.getMethod(method, String.class).invoke(pay, json));
		screens.clear();
		new Thread(reply).start();
		for (int i = 0; i < 3000 && !reply.isDone(); i++) {
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				// MainActivity is single-top: the running one is paused, handed the intent and resumed
				main.pause().newIntent(started).resume();
			}
			shadowOf(Looper.getMainLooper()).idle();
			String screen = screens.isEmpty() ? "" : screens.remove(0);
			if (typed.containsKey(screen)) {
				((EditText) main.get().findViewById(R.id.input)).setText(typed.get(screen));
			}
			if (confirmed.contains(screen) || typed.containsKey(screen)) {
				// the user confirms the card number, the original sale, the amount, the totals and the
				// result, or types what is asked; the PIN is typed on the pinpad
				main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			}
			Thread.sleep(10);
		}
		assertTrue(method + " did not return", reply.isDone());
		return new JSONObject(reply.get());
	}
}
