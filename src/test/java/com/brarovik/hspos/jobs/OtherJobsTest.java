package com.brarovik.hspos.jobs;

import static org.junit.Assert.assertTrue;

import com.brarovik.hspos.PosScript;
import com.brarovik.hspos.controller.Controller;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * QR pay at the terminal and from another app, and the types with no menu button, which another app
 * runs through ICloudPay.transact (TransType 100000 + type) while the user swipes or types the card
 * at the terminal. One app a process, so one session plays them in turn. The chip jobs (e-cash,
 * PBOC, mobile chip) are played with the card jobs (SaleJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {
	private static final String CARD = "swipe 6222021234567890123=30121011234567890";
	private static final String PAN = "type 6222021234567890123";

	@Test
	public void otherJobs() throws Exception {
		PosScript pos = new PosScript();
		assertTrue(pos.startSignedIn().contains("[bMain_Others] 其他"));

		// an app signs the operator in while the main menu shows: the terminal signs in with the host behind
		// the menu, which keeps its buttons; the app's card sale after it is approved
		String out = pos.steps("aidl login {\"OptCode\":\"01\",\"OptPass\":\"0000\"}", "click bMain_Manage", "back");
		assertTrue(out, out.contains("aidl login replied: {\"RespCode\":\"00\"") && out.contains("[bManage_Settle] 批处理"));
		out = pos.steps("aidl payCash {\"TransAmount\":555}", CARD, "type 123456", "enter", "cancel");
		assertTrue(out, out.contains("aidl payCash replied: {\"TransAmount\":\"000000000555\",\"RespCode\":\"00\""));
		// the user brings the terminal's screen back (the menu)
		Controller.notifyOutboxHandlers(201070);
		pos.steps("wait 500");

		// WeChat, scan the customer's code [77] from the menu: the camera scanner reads it
		out = pos.steps("click bMain_Others", "click bOthers_Weixin", "click bWX_Sale", "type 300", "enter",
				"scan 130000000000000001", "cancel", "back", "back");
		assertTrue(out, out.contains("00 交易成功"));
		assertTrue(pos.printed(), Pattern.compile("订单号:\\d{20}").matcher(pos.printed()).find());

		// WeChat, show a code to pay [78]: the host's code is shown, the customer's phone pays it, and the
		// operator stops waiting
		out = pos.steps("click bWX_CreateQrcode", "type 200", "enter");
		assertTrue(out, out.contains("按【取消】退出，接【确认】继续"));
		pos.steps("pay", "cancel", "back");

		// WeChat, last transaction [84]: the host finds the shown code's order by its trace, paid
		out = pos.steps("click bWX_Last", "cancel", "back", "back", "back");
		assertTrue(out, out.contains("00 交易成功"));

		// Alipay, show a code to pay [81]: the customer's phone pays it, and the operator's Enter finds it paid
		out = pos.steps("click bOthers_Zhifubao", "click bALI_CreateQrcode", "type 500", "enter", "pay", "enter",
				"cancel", "back", "back");
		assertTrue(out, out.contains("00 交易成功") && pos.printed().contains("支付宝支付"));
		// a shown code cancelled unpaid counts nothing, and each paid one counts once (its order is no sale):
		// WeChat's scanned sale and the code that [84] found paid
		int from = pos.printed().length();
		pos.steps("back", "click bOthers_Weixin", "click bWX_CreateQrcode", "type 222", "enter", "cancel", "back", "back",
				"back", "click bMain_Print", "click bPrint_Total", "back", "back");
		String totals = pos.printed().substring(from);
		assertTrue(totals, totals.contains("微信消费      2 ") && totals.contains("支付宝消费    1             5.00"));

		// WeChat, scan the customer's code [77], from another app that has read the code
		out = pos.steps("aidl transact {\"TransType\":77,\"TransAmount\":300,\"ScanCode\":\"130000000000000001\"}",
				"enter");
		assertTrue(out, out.contains("\"RespCode\":\"00\""));
		String order = field(out, "OrderNumber");
		assertTrue(pos.printed(), pos.printed().contains("订单号:" + order));

		// WeChat, query [83] of that order
		out = pos.steps("aidl transact {\"TransType\":83,\"TransAmount\":300,\"OrderNumber\":\"" + order + "\"}");
		assertTrue(out, out.contains("\"RespCode\":\"00\""));

		// WeChat, refund [79] of that order: the supervisor's password at the terminal
		out = pos.steps("aidl transact {\"TransType\":79,\"TransAmount\":100,\"OrderNumber\":\"" + order + "\"}",
				"type 123456", "enter", "enter");
		assertTrue(out, out.contains("\"TransType\":\"79\"") && out.contains("\"RespCode\":\"00\""));

		// installment sale [17]: card, periods, product code, fee paid at once; the host's first term and fee
		// (0.5 % of the amount a term) on the reply and the receipt
		out = pos.steps("aidl transact {\"TransType\":100017,\"TransAmount\":60000}", CARD, "enter", "type 3", "enter",
				"type 123", "enter", "type 1", "enter", "enter");
		assertTrue(out, out.contains("\"Installment\":3,\"FirstTermAmount\":20000,\"FeePayType\":0,\"Fee\":900"));
		assertTrue(pos.printed(), pos.printed().contains("首期金额:200.00") && pos.printed().contains("手续费:9.00"));
		String trace = field(out, "CertNum");

		// installment void [18]
		out = pos.steps("aidl transact {\"TransType\":100018}", "type 123456", "enter", "type " + trace, "enter",
				"enter", CARD, "enter", "enter");
		assertTrue(out, out.contains("\"OldTrace\":\"" + trace + "\"") && out.contains("\"RespCode\":\"00\""));

		// installment refund [19]: original reference number and date
		out = pos.steps("aidl transact {\"TransType\":100019,\"TransAmount\":5000}", "type 123456", "enter", CARD,
				"enter", "type 123456789012", "enter", "type 1216", "enter", "enter", "enter");
		assertTrue(out, out.contains("\"TransType\":\"19\"") && out.contains("\"RespCode\":\"00\""));

		// bonus sale [20]: issuer's bonus
		out = pos.steps("aidl transact {\"TransType\":100020,\"TransAmount\":3000}", "type 1", "enter", CARD, "enter",
				"type 456", "enter", "enter");
		// the card's 2000 points pay 20.00, the cardholder the rest
		assertTrue(out, out.contains("\"GoodsCode\":\"456\",\"Bonus\":2000,\"BonusBalance\":0,\"SelfPayAmount\":1000"));
		assertTrue(pos.printed(), pos.printed().contains("兑换积分数:20.00") && pos.printed().contains("自付金金额:10.00"));
		trace = field(out, "CertNum");

		// bonus void [21]: of the issuer's bonus, as the original was
		out = pos.steps("aidl transact {\"TransType\":100021}", "type 1", "enter", "type 123456", "enter",
				"type " + trace, "enter", "enter", CARD, "enter", "enter");
		assertTrue(out, out.contains("\"TransType\":\"21\"") && out.contains("\"RespCode\":\"00\""));

		// bonus query [22]
		out = pos.steps("aidl transact {\"TransType\":100022}", CARD, "enter");
		assertTrue(out, out.contains("\"TransType\":\"22\"") && out.contains("\"RespCode\":\"00\""));

		// bonus refund [23]
		out = pos.steps("aidl transact {\"TransType\":100023,\"TransAmount\":1000}", "type 123456", "enter", CARD,
				"enter", "type 123456789012", "enter", "type 1216", "enter", "enter", "enter");
		assertTrue(out, out.contains("\"TransType\":\"23\"") && out.contains("\"RespCode\":\"00\""));

		// reservation sale [24]: mobile number and reservation code, no card
		out = pos.steps("aidl transact {\"TransType\":100024,\"TransAmount\":2000}", "type 13800138000", "enter",
				"type 654321", "enter", "enter");
		assertTrue(out, out.contains("\"MobileNumber\":\"13800138000\""));
		trace = field(out, "CertNum");

		// reservation void [25]
		out = pos.steps("aidl transact {\"TransType\":100025}", "type 123456", "enter", "type " + trace, "enter",
				"enter", "enter");
		assertTrue(out, out.contains("\"TransType\":\"25\"") && out.contains("\"RespCode\":\"00\""));

		// mail/phone order sale [26]: card number, expiry, CVN2, name, mobile, ID digits typed
		out = pos.steps("aidl transact {\"TransType\":100026,\"TransAmount\":3000}", PAN, "enter", "type 3012",
				"enter", "type 123", "enter", "type ZHANG", "enter", "type 13800138000", "enter", "type 123456",
				"enter", "enter");
		assertTrue(out, out.contains("\"TransType\":\"26\"") && out.contains("\"RespCode\":\"00\""));
		trace = field(out, "CertNum");

		// mail/phone order void [27]
		out = pos.steps("aidl transact {\"TransType\":100027}", "type 123456", "enter", "type " + trace, "enter",
				"enter", PAN, "enter", "enter");
		assertTrue(out, out.contains("\"TransType\":\"27\"") && out.contains("\"RespCode\":\"00\""));

		// mail/phone order refund [28]
		out = pos.steps("aidl transact {\"TransType\":100028,\"TransAmount\":1000}", "type 123456", "enter", PAN,
				"enter", "type 3012", "enter", "type 123456789012", "enter", "type 1216", "enter", "enter", "enter");
		assertTrue(out, out.contains("\"TransType\":\"28\"") && out.contains("\"RespCode\":\"00\""));

		// mail/phone order pre-authorisation [29]
		out = pos.steps("aidl transact {\"TransType\":100029,\"TransAmount\":5000}", PAN, "enter", "type 3012",
				"enter", "type 123", "enter", "type ZHANG", "enter", "type 13800138000", "enter", "type 123456",
				"enter", "enter");
		assertTrue(out, out.contains("\"TransType\":\"29\"") && out.contains("\"RespCode\":\"00\""));

		// mail/phone order pre-authorisation cancel [30]: original date and authorisation code
		out = pos.steps("aidl transact {\"TransType\":100030,\"TransAmount\":5000}", "type 123456", "enter", PAN,
				"enter", "type 3012", "enter", "type 1216", "enter", "type 123456", "enter", "enter");
		assertTrue(out, out.contains("\"TransType\":\"30\"") && out.contains("\"RespCode\":\"00\""));

		// mail/phone order completion request [31]
		out = pos.steps("aidl transact {\"TransType\":100031,\"TransAmount\":4000}", PAN, "enter", "type 3012",
				"enter", "type 1216", "enter", "type 123", "enter", "type 123456", "enter", "type ZHANG", "enter",
				"type 13800138000", "enter", "type 123456", "enter", "enter");
		assertTrue(out, out.contains("\"TransType\":\"31\"") && out.contains("\"RespCode\":\"00\""));
		trace = field(out, "CertNum");

		// mail/phone order completion void [32]
		out = pos.steps("aidl transact {\"TransType\":100032}", "type 123456", "enter", "type " + trace, "enter",
				"enter", PAN, "enter", "enter");
		assertTrue(out, out.contains("\"TransType\":\"32\"") && out.contains("\"RespCode\":\"00\""));

		// mail/phone order completion notice [33]
		out = pos.steps("aidl transact {\"TransType\":100033,\"TransAmount\":4000}", PAN, "enter", "type 3012",
				"enter", "type 123", "enter", "type 123456", "enter", "type 1216", "enter", "type 123456", "enter",
				"enter", "enter");
		assertTrue(out, out.contains("\"TransType\":\"33\"") && out.contains("\"RespCode\":\"00\""));

		// cardholder verification [34]
		out = pos.steps("aidl transact {\"TransType\":100034}", PAN, "enter", "type ZHANG", "enter",
				"type 13800138000", "enter", "type 123456", "enter", "enter");
		assertTrue(out, out.contains("\"TransType\":\"34\"") && out.contains("\"RespCode\":\"00\""));
	}

	/** A string member of the JSON reply the steps showed. */
	private static String field(String out, String name) {
		Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(out);
		assertTrue(out, m.find());
		return m.group(1);
	}
}
