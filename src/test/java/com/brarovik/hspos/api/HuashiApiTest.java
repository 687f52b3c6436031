package com.brarovik.hspos.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.host.HostStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app in the same process drives the terminal through HuashiApi: each step that needs data
 * comes to onProgress and is answered by calling the same command again.
 */
@RunWith(RobolectricTestRunner.class)
public class HuashiApiTest implements TradeListener {
	private final HuashiApi api = HuashiApi.getInstance();
	private final List<String> events = new ArrayList<>();
	private Object result;
	private File swipes;

	@Override
	public void onProgress(EnumCommand cmd, int progressCode, String msg, Object info) {
		events.add(cmd + " progress " + progressCode);
		try {
			if (progressCode == 12) // the card: the customer swipes it
				Files.write(swipes.toPath(), "6212345678901234567=3012101000000000\n".getBytes(StandardCharsets.US_ASCII));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (cmd == EnumCommand.Login)
			api.login();
		else
			api.sale((TransInfo) info);
	}

	@Override
	public void onTransSucceed(EnumCommand cmd, Object info) {
		events.add(cmd + " succeeded");
		result = info;
	}

	@Override
	public void onTransFailed(EnumCommand cmd, int errorCode, String msg) {
		events.add(cmd + " failed " + errorCode + " " + msg);
	}

	@Test
	public void paramsSignInAndSale() throws Exception {
		swipes = File.createTempFile("hspos-msr", ".txt");
		System.setProperty("hspos.msr.in", swipes.getPath());
		System.setProperty("hspos.pinpad.pin", "123456");
		api.setContext(RuntimeEnvironment.getApplication(), null);
		api.setTradeListener(this);
		PosApplication app = PosApplication.getInstance();

		api.getParam();
		assertEquals("GetParam succeeded", last());
		ParamInfo param = (ParamInfo) result;
		assertEquals(app.terminalParams.getString(2), param.getTid());

		param = new ParamInfo();
		param.setServerIP("127.0.0.1");
		param.setServerPort(HostStandIn.start());
		param.setMerchantName("测试商户");
		api.setParam(param);
		assertEquals("SetParam succeeded", last());
		assertEquals("127.0.0.1", app.terminalParams.getString(3));
		assertEquals("测试商户", app.terminalParams.getString(0));

		api.login();
		await("Login");
		assertEquals("Login succeeded", last());
		assertTrue(app.terminalParams.isSecondarySwitchOn(0));

		TransInfo sale = new TransInfo();
		sale.setTransAmount(100);
		api.sale(sale);
		await("Sale");
		assertEquals(events.toString(), "Sale succeeded", last());
		assertTrue(events.toString(), events.contains("Sale progress 12"));
		TransInfo done = (TransInfo) result;
		assertEquals(100, done.getTransAmount());
		assertEquals("6212345678901234567", done.getPan());
	}

	private String last() {
		return events.get(events.size() - 1);
	}

	private void await(String cmd) throws Exception {
		for (int i = 0; i < 3000 && !(last().startsWith(cmd + " succeeded") || last().startsWith(cmd + " failed")); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
