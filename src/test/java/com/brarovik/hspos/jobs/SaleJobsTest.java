package com.brarovik.hspos.jobs;

import static org.junit.Assert.assertTrue;

import com.brarovik.hspos.PosScript;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The card jobs at the terminal, played as a user plays them on the running app (one app a process,
 * so one session plays them in turn): each job's steps, then what it showed and printed. A PIN the
 * flow asks for is the one last typed on the PIN pad.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleJobsTest {
	private static final String CARD = "swipe 6222021234567890123=30121011234567890";
	/** Only the merchant copy: no further copy, the result screen closed, back to the menu. */
	private static final String[] END = { "cancel", "back", "back" };

	@Test
	public void cardJobs() throws Exception {
		PosScript pos = new PosScript();
		assertTrue(pos.startSignedIn().contains("[bMain_Sale] 消费"));

		// sale [1]: amount, swipe, PIN, host, receipt
		String out = pos.steps("click bMain_Sale", "type 1234", "enter", CARD, "type 123456", "enter");
		pos.steps(END);
		assertTrue(out, out.contains("00 交易成功"));
		assertTrue(pos.printed(), pos.printed().contains("金额:  RMB 12.34"));

		// balance inquiry [0]: swipe, PIN, host; the balance goes to the PIN pad (its screen's timer brings the menu back)
		out = pos.steps("click bMain_Others", "click bOthers_Balance", CARD, "type 123456", "enter", "back", "wait 5000",
				"back");
		assertTrue(out, out.contains("查询成功"));

		// void [13] of the sale: supervisor password, its voucher, the sale shown, swipe, PIN, host
		out = pos.steps("click bMain_Void", "type 123456", "enter", "type 000002", "enter", "enter", CARD,
				"type 123456", "enter");
		pos.steps(END);
		assertTrue(out, out.contains("[Line3] 金额: 12.34") && out.contains("00 交易成功"));
		assertTrue(pos.printed(), pos.printed().contains("消费撤销 / VOID") && pos.printed().contains("原凭证号:000002"));

		// refund [3]: supervisor password, swipe, original reference and date, amount, confirm, host
		out = pos.steps("click bMain_Refund", "type 123456", "enter", CARD, "enter", "type 123456789012", "enter",
				"type 1216", "enter", "type 500", "enter", "enter");
		pos.steps(END);
		assertTrue(out, out.contains("00 交易成功"));
		assertTrue(pos.printed(), pos.printed().contains("退货 / REFUND") && pos.printed().contains("原参考号:123456789012"));

		// pre-authorisation [4]: amount, swipe, PIN, host
		out = pos.steps("click bMain_Auth", "click bAuth_PreAuth", "type 10000", "enter", CARD, "type 123456", "enter");
		pos.steps(END);
		assertTrue(out, out.contains("00 交易成功") && pos.printed().contains("预授权 / AUTH"));

		// completion request [7]: swipe, original date, authorisation code, amount, PIN, host
		out = pos.steps("click bAuth_AuthComp", CARD, "enter", "type 1216", "enter", "type 123456", "enter",
				"type 8000", "enter");
		pos.steps(END);
		String completion = lastVoucher(pos.printed());
		assertTrue(out, out.contains("00 交易成功") && pos.printed().contains("预授权完成（请求） / AUTH COMPLETE"));

		// completion notice [6]: as the request, with the amount confirmed instead of a PIN
		out = pos.steps("click bAuth_AuthSettle", CARD, "enter", "type 1216", "enter", "type 123456", "enter",
				"type 2000", "enter", "enter");
		pos.steps(END);
		assertTrue(out, out.contains("00 交易成功") && pos.printed().contains("预授权完成（通知） / AUTH SETTLEMENT"));

		// pre-authorisation cancel [5]: supervisor password, swipe, original date and code, amount, PIN, host
		out = pos.steps("click bAuth_Cancel", "type 123456", "enter", CARD, "enter", "type 1216", "enter",
				"type 123456", "enter", "type 10000", "enter");
		pos.steps(END);
		assertTrue(out, out.contains("00 交易成功") && pos.printed().contains("预授权撤销 / CANCEL"));

		// completion void [8]: supervisor password, the completion's voucher, swipe, PIN, host
		out = pos.steps("click bAuth_VoidAuthComp", "type 123456", "enter", "type " + completion, "enter", "enter",
				CARD, "enter");
		pos.steps(END);
		assertTrue(out, out.contains("[Line3] 金额: 80.00") && out.contains("00 交易成功"));
		assertTrue(pos.printed(), pos.printed().contains("预授权完成撤销 / COMPLETE VOID")
				&& pos.printed().contains("原凭证号:" + completion));
		pos.steps("back");

		// offline settle [9]: card number, expiry, authorised at the POS, code, card brand, amount; stored with a voucher
		out = pos.steps("click bMain_Offline", "click bOffline_Offline", "type 6222021234567890123", "enter",
				"type 3012", "enter", "type 1", "enter", "type 654321", "enter", "type 1", "enter", "type 3000", "enter");
		pos.steps(END);
		String offline = lastVoucher(pos.printed());
		assertTrue(out, out.contains("00 交易成功") && pos.printed().contains("离线结算 / OFFLINE"));
		assertTrue(offline, !offline.equals("000000"));

		// adjust [10] of the offline settle: its voucher, the record shown, the adjusted amount
		out = pos.steps("click bOffline_Adjust", "type " + offline, "enter", "enter", "type 3500", "enter");
		pos.steps(END);
		assertTrue(out, out.contains("[Line3] 金额: 30.00") && out.contains("00 交易成功"));
		assertTrue(pos.printed(), pos.printed().contains("金额:  RMB 35.00"));
		pos.steps("back");

		// the bank-card pay screen (1620), by Back at the main menu: a cancel brings it back, where a swipe
		// starts a sale (its card to confirm or its amount; cancelled here)
		out = pos.steps("back", "cancel", CARD);
		pos.steps("cancel");
		assertTrue(out, out.contains("用户取消") && (out.contains("CARD INFO") || out.contains("请输入交易金额")));

		// magstripe cash load [42], asked for by an app: swipe, amount, ID, the rechargeable amount, host;
		// no further copy, and the app has its answer
		out = pos.steps("aidl transact {\"TransType\":100042}", CARD, "enter", "type 5000", "enter", "type 1", "enter",
				"type 110101199001011234", "enter", "enter");
		out += pos.steps("cancel");
		assertTrue(out, out.contains("可充金额:") && out.contains("按确认键继续") && out.contains("\"RespCode\":\"00\""));
		assertTrue(pos.printed(), pos.printed().contains("磁条卡现金充值 / CASH LOAD"));

		// magstripe account load [44]: card out, card in, amount, ID, PIN, the rechargeable amount, host
		out = pos.steps("aidl transact {\"TransType\":100044}", CARD, "swipe 6222020000000000001=30121011234567890",
				"enter", "type 6000", "enter", "type 1", "enter", "type 110101199001011234", "enter", "enter");
		out += pos.steps("cancel");
		assertTrue(out, out.contains("\"TransType\":\"44\",\"RespCode\":\"00\""));
		assertTrue(pos.printed(), pos.printed().contains("磁条卡账户充值 / ACCOUNT LOAD")
				&& pos.printed().contains("转入卡卡号:6222020000000000001"));
	}

	/** The voucher number of the last receipt printed. */
	private static String lastVoucher(String printed) {
		Matcher m = Pattern.compile("凭证号:(\\d{6})").matcher(printed);
		String voucher = "";
		while (m.find()) {
			voucher = m.group(1);
		}
		return voucher;
	}
}
