package com.brarovik.hspos.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarovik.hspos.PosScript;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.host.HostStandIn;
import com.brarovik.hspos.settings.SettingsStore;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The printing, query and end-of-day jobs at the terminal, played as a user plays them on the running
 * app (one app a process, so one session plays them in turn) after two sales: each job's steps, then
 * what it showed and printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {
	private static final String CARD = "swipe 6222021234567890123=30121011234567890";
	/** A sale's end: only the merchant copy, the result screen closed, back to the menu. */
	private static final String[] END = { "cancel", "back", "back" };

	@Test
	public void reportJobs() throws Exception {
		PosScript pos = new PosScript();
		pos.startSignedIn();
		// two sales, 12.34 (voucher 000002) and 5.00 (voucher 000003), for the jobs below
		pos.steps("click bMain_Sale", "type 1234", "enter", CARD, "type 123456", "enter");
		pos.steps(END);
		pos.steps("click bMain_Sale", "type 500", "enter", CARD, "type 123456", "enter");
		pos.steps(END);

		// last receipt [147]: a duplicate of the latest sale
		int from = pos.printed().length();
		pos.steps("click bMain_Print", "click bPrint_Last", "cancel");
		String printed = pos.printed().substring(from);
		assertTrue(printed, printed.contains("凭证号:000003") && printed.contains("重打印凭证/DUPLICATED"));
		// any receipt [152]: the one with the voucher number asked for
		from = pos.printed().length();
		pos.steps("click bPrint_Any", "type 000002", "enter", "cancel", "back");
		printed = pos.printed().substring(from);
		assertTrue(printed, printed.contains("凭证号:000002") && printed.contains("金额:  RMB 12.34"));
		// detail list [153]
		pos.steps("click bPrint_Detail");
		assertTrue(pos.printed(), pos.printed().contains("交易明细/TXN LIST"));
		// totals [154]
		pos.steps("click bPrint_Total");
		assertTrue(pos.printed(), pos.printed().contains("内卡借记      2            17.34"));

		// transaction detail [144]: the records one by one
		String out = pos.steps("back", "back", "click bMain_Manage", "click bManage_Query", "click bEnquire_TransDetail",
				"enter");
		assertTrue(out, out.contains("交易明细(2/2)") && out.contains("[Line3] 金额: 5.00"));
		// totals [145]
		out = pos.steps("back", "back", "click bEnquire_Total");
		assertTrue(out, out.contains("笔数: 002, 金额: 17.34"));
		// a given transaction [143]
		out = pos.steps("back", "back", "click bEnquire_SpecifiedTrans", "type 000002", "enter");
		assertTrue(out, out.contains("[Line3] 金额: 12.34"));

		// void [13] of the 5.00 sale: it stays a debit and counts as a credit of its own, at the terminal and the host
		pos.steps("back", "back", "back", "back", "click bMain_Void", "type 123456", "enter", "type 000003", "enter",
				"enter", CARD, "type 123456", "enter");
		pos.steps(END);
		// reversal [85], asked for by an app: the host takes back the app's last sale, which leaves the totals; a
		// second [85] finds nothing left to reverse; the next sale goes through
		out = pos.steps("aidl payCash {\"TransAmount\":100}", CARD, "type 123456", "enter", "cancel",
				"aidl transact {\"TransType\":100085}", "aidl transact {\"TransType\":100085}",
				"aidl payCash {\"TransAmount\":200}", CARD, "type 123456", "enter", "cancel");
		Matcher reply = Pattern.compile("aidl (\\w+) replied: .*\"RespCode\":\"(\\w+)\",\"RespDesc\":\"([^\"]*)\"(.*\"CertNum\":\"(\\d+)\")?")
				.matcher(out);
		assertTrue(out, reply.find() && reply.group(1).equals("payCash") && reply.group(2).equals("00"));
		String sale = reply.group(5);
		assertTrue(out, reply.find() && reply.group(1).equals("transact") && reply.group(2).equals("00")
				&& reply.group(5).equals(sale));
		assertTrue(out, reply.find() && reply.group(1).equals("transact") && reply.group(3).equals("无末笔交易"));
		assertTrue(out, reply.find() && reply.group(1).equals("payCash") && reply.group(2).equals("00"));
		// offline upload [55], asked for by an app with no offline sale waiting: it uploads the e-signatures of
		// every record but the latest
		pos.steps("aidl transact {\"TransType\":100055}");
		// the user brings the terminal's screen back (its onResume asks the controller for the menu)
		Controller.notifyOutboxHandlers(201070);
		pos.steps("wait 500");
		assertEquals(1, PosApplication.getInstance().transDao.countPendingSign(false));

		// a sale whose reply comes after the terminal stopped waiting (2 s) leaves its reversal pending: the
		// host stand-in answers one request at a time, so holding it keeps the reply back
		SettingsStore settings = PosApplication.getInstance().terminalParams;
		int wait = settings.getInt(13);
		settings.setInt(13, 2);
		Field running = HostStandIn.class.getDeclaredField("running");
		running.setAccessible(true);
		synchronized (running.get(null)) {
			pos.steps("click bMain_Sale", "type 700", "enter", CARD, "type 123456", "enter", "wait 3000", "back");
		}
		settings.setInt(13, wait);

		// settlement [59]: the pending reversal (the message [85] sends) first, then the totals check (balanced
		// only once the host has taken the late sale back), the batch upload and the settlement receipt
		out = pos.steps("click bMain_Manage", "click bManage_Settle", "enter", "back");
		assertTrue(out, out.contains("笔数: 003, 金额: 19.34") && out.contains("笔数: 001, 金额: 5.00"));
		assertTrue(pos.printed(), pos.printed().contains("结算总计单") && pos.printed().contains("内卡对账平"));

		// last settlement [155]
		from = pos.printed().length();
		pos.steps("back", "click bMain_Print", "click bPrint_Settle", "back");
		printed = pos.printed().substring(from);
		assertTrue(printed, printed.contains("消费交易     2            14.34") && printed.contains("重印结算单"));
		// parameters [206], by the system administrator
		pos.steps("back", "click bMain_Manage", "click bManage_Login", "click bLogin_OperLogin", "type 99", "enter",
				"type 99999999", "enter", "click bParam_Others", "click bOthersParam_PrintParam");
		assertTrue(pos.printed(), pos.printed().contains("POS参数信息"));

		// offline upload [55], asked for by an app with nothing left to upload: the app has its answer
		out = pos.steps("aidl transact {\"TransType\":100055}");
		assertTrue(out, out.contains("aidl transact replied"));
	}
}
