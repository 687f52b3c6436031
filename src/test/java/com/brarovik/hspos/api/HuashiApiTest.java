/*
 * Drives a full session through the HuashiApi singleton against a host from HostStandIn:
 * parameters, key load, sign-in, sale, queries, balance, void, refund, AID and CAPK download,
 * e-cash sale and settlement. The test is its own TradeListener: each onProgress records an event
 * and answers by calling the same command again with the returned TransInfo, writing card data
 * into files named through system properties when a card is wanted. Flow commands end
 * asynchronously, so await idles the main looper until the last event closes the command. Order
 * matters, since the void, refund and settlement use the sale's trace, RRN and totals.
 */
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
	/**
	 * Every callback adds one line; last() and await look only at the newest.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * Info of the latest success, cast by each check to the type that command returns.
	 */
	private Object result;
	/**
	 * Card input files named by hspos.msr.in and hspos.icc.in; onProgress writes into them on
	 * progress 12.
	 */
	private File swipes, chips;
	/**
	 * The sale's trace, given back when the void asks at progress 9.
	 */
	private int saleTrace;
	private TransInfo original;

	@Override
	public void onProgress(EnumCommand cmd, int progressCode, String msg, Object info) {
		events.add(cmd + " progress " + progressCode);
		try {
			// An e-cash sale's card is a contact chip line of tag=value pairs; every other command
			// gets one magnetic track line.
			if (progressCode == 12 && cmd == EnumCommand.UpcashSale) // an EC sale's card: the customer inserts a chip card
				Files.write(chips.toPath(), ("contact 5A=6212345678901234567F 57=6212345678901234567D3012101000000000 5F24=301231"
						+ " 9F36=0001 9F79=000000005000 4F=A000000333010106\n").getBytes(StandardCharsets.US_ASCII));
			else if (progressCode == 12) // the card: the customer swipes it
				Files.write(swipes.toPath(), "6212345678901234567=3012101000000000\n".getBytes(StandardCharsets.US_ASCII));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Some progress events carry no TransInfo; t is then null and is passed back as such on
		// the repeated call.
		TransInfo t = info instanceof TransInfo ? (TransInfo) info : null;
		if (progressCode == 9) // the original's trace number
			t.setOldTrace(saleTrace);
		if (progressCode == 15) // the original the terminal found
			original = t;
		// While the sale waits for its card, balance and getParam are issued; balance fails with
		// error 1 and the sale goes on.
		if (progressCode == 12 && cmd == EnumCommand.Sale) { // other commands meanwhile leave the sale as it is
			api.balance(new TransInfo());
			api.getParam();
		}
		// the caller answers by giving the same command again
		switch (cmd) {
		// Repeating the command is the answer; the default branch covers Sale and any command not
		// listed.
		case Login: api.login(); break;
		case Balance: api.balance(t); break;
		case VoidSale: api.voidSale(t); break;
		case Refund: api.refund(t); break;
		case UpcashSale: api.upcashSale(t); break;
		case Settle: api.settle(); break;
		case InitKey: api.initKey(t); break;
		case DownloadAID: api.downloadAID(); break;
		case DownloadCAPK: api.downloadCAPK(); break;
		default: api.sale(t);
		}
	}

	@Override
	public void onTransSucceed(EnumCommand cmd, Object info) {
		// Set only on success, so a failure leaves the previous result in place.
		events.add(cmd + " succeeded");
		result = info;
	}

	@Override
	public void onTransFailed(EnumCommand cmd, int errorCode, String msg) {
		events.add(cmd + " failed " + errorCode + " " + msg);
	}

	@Test
	public void everyCommandAsTheCallerGivesIt() throws Exception {
		// The properties point card and PIN input at these files and a fixed PIN before the API
		// receives its context.
		swipes = File.createTempFile("hspos-msr", ".txt");
		System.setProperty("hspos.msr.in", swipes.getPath());
		chips = File.createTempFile("hspos-icc", ".txt");
		System.setProperty("hspos.icc.in", chips.getPath());
		System.setProperty("hspos.pinpad.pin", "123456");
		api.setContext(RuntimeEnvironment.getApplication(), null);
		api.setTradeListener(this);
		PosApplication app = PosApplication.getInstance();

		// getParam and setParam end before returning, so last() is checked without await.
		api.getParam();
		assertEquals("GetParam succeeded", last());
		ParamInfo param = (ParamInfo) result;
		assertEquals(app.terminalParams.getString(2), param.getTid());

		param = new ParamInfo();
		param.setServerIP("127.0.0.1");
		// HostStandIn.start supplies the port written into the parameters.
		param.setServerPort(HostStandIn.start());
		param.setMerchantName("测试商户");
		api.setParam(param);
		assertEquals("SetParam succeeded", last());
		assertEquals("127.0.0.1", app.terminalParams.getString(3));
		assertEquals("测试商户", app.terminalParams.getString(0));

		// initKey [75]: the master key from the host, then the terminal signs in anew
		TransInfo key = new TransInfo();
		key.setAuthCode("12345678");
		api.initKey(key);
		await("InitKey");
		assertEquals("InitKey succeeded", last());

		api.login();
		await("Login");
		assertEquals("Login succeeded", last());
		assertTrue(app.terminalParams.isSecondarySwitchOn(0));

		// 100 fen; the swiped track gives the card number checked below.
		TransInfo sale = new TransInfo();
		sale.setTransAmount(100);
		api.sale(sale);
		await("Sale");
		assertEquals(events.toString(), "Sale succeeded", last());
		assertTrue(events.toString(), events.contains("Sale progress 12"));
		assertTrue(events.toString(), events.contains("Balance failed 1 参数错误")); // asked during the sale
		TransInfo done = (TransInfo) result;
		assertEquals(100, done.getTransAmount());
		assertEquals("6212345678901234567", done.getPan());
		// Kept for both queries and the void.
		saleTrace = done.getTrace();

		TransInfo query = new TransInfo();
		api.queryLastTrans(query);
		assertEquals("QueryLastTrans succeeded", last());
		assertEquals(saleTrace, ((TransInfo) result).getTrace());
		query.setOldTrace(saleTrace);
		api.queryAnyTrans(query);
		assertEquals("QueryAnyTrans succeeded", last());
		assertEquals(done.getRrn(), ((TransInfo) result).getRrn());

		api.balance(new TransInfo());
		await("Balance");
		assertEquals(events.toString(), "Balance succeeded", last());

		// void: the flow asks for the original's trace number (progress 9)
		api.voidSale(new TransInfo());
		await("VoidSale");
		assertEquals(events.toString(), "VoidSale succeeded", last());
		assertTrue(events.contains("VoidSale progress 9"));
		assertEquals(100, original.getTransAmount());
		assertEquals(saleTrace, ((TransInfo) result).getOldTrace());

		// The refund names the sale by RRN and date for 50, the amount settlement later reports as
		// refunded.
		TransInfo refund = new TransInfo();
		refund.setOldRRN(done.getRrn());
		refund.setOldTransDate(done.getTransDate());
		refund.setTransAmount(50);
		api.refund(refund);
		await("Refund");
		assertEquals(events.toString(), "Refund succeeded", last());

		api.downloadAID();
		await("DownloadAID");
		assertEquals("DownloadAID succeeded", last());
		assertEquals(3, app.aidDao.readAll(app.database).size()); // the host's three applications
		api.downloadCAPK();
		await("DownloadCAPK");
		assertEquals("DownloadCAPK succeeded", last());

		// EC sale [35]: the chip card's e-cash pays offline
		TransInfo ec = new TransInfo();
		// Progress 12 for this command writes the chip line, whose AID and card number are checked
		// below.
		ec.setTransAmount(10);
		api.upcashSale(ec);
		await("UpcashSale");
		assertEquals(events.toString(), "UpcashSale succeeded", last());
		TransInfo paid = (TransInfo) result;
		assertEquals("6212345678901234567", paid.getPan());
		assertEquals("A000000333010106", paid.getAid());
		// The TC comes back as 16 characters.
		assertEquals(16, paid.getTc().length());

		api.settle();
		await("Settle");
		assertEquals(events.toString(), "Settle succeeded", last());
		assertEquals(50, ((SettleInfo) result).getCupRefundAmount());
	}

	private String last() {
		return events.get(events.size() - 1);
	}

	/** Lets the app run until the command has ended (or the given event has come). */
	private void await(String cmd) throws Exception {
		// At most 3000 rounds of idling and 10 ms sleeps, about 30 s; it stops on a bare event
		// equal to cmd or on its success or failure, and otherwise just returns, leaving the next
		// assertion to fail.
		for (int i = 0; i < 3000 && !(last().equals(cmd) || last().startsWith(cmd + " succeeded") || last().startsWith(cmd + " failed")); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
