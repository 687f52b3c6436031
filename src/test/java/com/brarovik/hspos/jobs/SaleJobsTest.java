package com.brarovik.hspos.jobs;

import static org.junit.Assert.assertTrue;

import com.brarovik.hspos.PosScript;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.controller.Controller;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The card jobs at the terminal, played as a user plays them on the running app (one app a process,
 * so one session plays them in turn): each job's steps, then what it showed and printed. A PIN the
 * flow asks for is the one last typed on the PIN pad. The chip jobs come last, once the terminal has
 * the bank's chip applications.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleJobsTest {
	private static final String CARD = "swipe 6222021234567890123=30121011234567890";
	/** The e-cash card: debit/e-cash application, e-cash balance 100.00, load log format. */
	private static final String CHIP = "5A=6222021234567890123F 57=6222021234567890123D3012101123456789 5F24=301231"
			+ " 5F34=01 82=7C00 9F36=0010 9F10=07010103A00000 9F79=000000010000 DF4F=9A039F21039F1A029F4E149F3602"
			+ " 4F=A000000333010106 50=50424F43204543";
	/** A card with a debit and a credit application. */
	private static final String TWO = "5A=6222020000000000001F 57=6222020000000000001D3012101123456789 5F24=301231 82=7C00"
			+ " 9F36=0001 4F=A000000333010101 50=4445424954 4F=A000000333010102 50=435245444954";
	/** A debit card whose account pays a load [40]. */
	private static final String OUT = "5A=6222020000000000002F 57=6222020000000000002D3012101123456789 5F24=301231 82=7C00"
			+ " 9F36=0001 4F=A000000333010101";
	/** Another e-cash card. */
	private static final String EC = "5A=6222021234567890131F 57=6222021234567890131D3012101123456789 5F24=301231 82=7C00"
			+ " 9F36=0001 9F10=07010103A00000 9F79=000000010000 4F=A000000333010106";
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

		// the system administrator downloads the bank's chip applications [73]; operator 01 signs in again
		pos.steps("click bMain_Manage", "click bManage_Login", "click bLogin_OperLogin", "type 99", "enter",
				"type 99999999", "enter", "click bParam_Others", "click bOthersParam_DownParam", "click bDownParam_ICParam",
				"back", "back", "back", "back", "back", "type 01", "enter", "type 0000", "enter");

		// chip sale [1]: amount, the card inserted, its number confirmed, PIN, host; the receipt has the chip's data
		out = pos.steps("click bMain_Sale", "type 1000", "enter", "insert " + CHIP, "enter");
		pos.steps(END);
		assertTrue(out, out.contains("00 交易成功"));
		assertTrue(pos.printed(), pos.printed().contains("AID:A000000333010106") && pos.printed().contains("应用标签:PBOC EC")
				&& pos.printed().matches("(?s).*TC:[0-9A-F]{16}.*"));

		// balance [0] by chip: the kernel asks for the PIN, then the host answers
		out = pos.steps("click bMain_Others", "click bOthers_Balance", "insert " + CHIP, "enter", "back", "wait 5000", "back");
		assertTrue(out, out.contains("查询成功") && out.contains("[pinpad] BALANCE"));

		// EC sale [35], digit key 1 at the bank-card pay screen (Back from the main menu): the card's e-cash pays offline
		out = pos.steps("back", "key 1", "type 500", "enter", "insert " + CHIP, "enter");
		pos.steps(END);
		assertTrue(out, out.contains("00 交易成功"));
		assertTrue(pos.printed(), pos.printed().contains("电子现金消费 / EC SALE") && pos.printed().contains("电子现金余额:95.00"));
		// the terminal keeps the card's offline approval: the last receipt reprints it, the totals count it
		int from = pos.printed().length();
		out = pos.steps("key 2", "back", "click bMain_Print", "click bPrint_Last", "cancel", "back", "back",
				"click bMain_Manage", "click bManage_Query", "click bEnquire_Total", "back", "back", "back", "back", "back");
		assertTrue(pos.printed().substring(from), pos.printed().substring(from).contains("电子现金消费 / EC SALE"));
		assertTrue(out, out.contains("笔数: 005, 金额: 127.34"));

		// a card inserted at the bank-card pay screen starts a sale
		out = pos.steps("insert " + CHIP, "type 100", "enter");
		pos.steps(END);
		assertTrue(out, out.contains("00 交易成功"));
		// a sale [1] by a tapped card
		out = pos.steps("key 2", "back", "click bMain_Sale", "type 200", "enter", "tap " + OUT, "enter");
		pos.steps(END);
		assertTrue(out, out.contains("00 交易成功"));

		// an app's mobile chip sale [46] with the phone held to the reader, then settlement: the offline EC sale
		// is uploaded first, the chip sales' cryptograms go up with the batch, and the totals balance
		out = pos.steps("aidl transact {\"TransType\":100046,\"TransAmount\":700}", "tap " + CHIP, "enter", "cancel",
				"aidl settle {}", "enter", "wait 3000");
		assertTrue(out, out.contains("\"TransType\":\"46\",\"TransAmount\":\"000000000700\",\"RespCode\":\"00\""));
		assertTrue(out, out.contains("aidl settle replied: {\"RespCode\":\"00\""));
		assertTrue(pos.printed(), pos.printed().contains("结算总计单") && pos.printed().contains("内卡对账平"));
		// the user brings the terminal's screen back (the menu)
		Controller.notifyOutboxHandlers(201070);
		pos.steps("wait 500");

		// an EC sale by another e-cash card: its e-signature is the oldest one pending at the next settlement
		out = pos.steps("back", "key 1", "type 400", "enter", "insert " + EC, "enter");
		pos.steps(END);
		pos.steps("key 2", "back");
		assertTrue(out, out.contains("00 交易成功"));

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
		// a settlement after them uploads the EC sale, its e-signature and the offline settle with its adjusted
		// amount, and the host agrees (the receipt's result line shows the host's last answer: cleared here, so
		// that only this settlement's answer shows)
		PosApplication.getInstance().terminalParams.setInt(7, 0);
		from = pos.printed().length();
		pos.steps("back", "click bMain_Manage", "click bManage_Settle", "enter", "back", "back");
		String settled = pos.printed().substring(from);
		assertTrue(settled, settled.contains("内卡对账平") && settled.contains("离线交易     1            35.00"));

		// PBOC sale [76], digit key 2 at the bank-card pay screen: the debit/credit application approves offline;
		// Back from the PBOC menu leads to the main menu
		out = pos.steps("back", "key 2", "click bPBOC_Sale", "type 888", "enter", "insert " + CHIP, "enter");
		pos.steps(END);
		pos.steps("back");
		assertTrue(out, out.contains("00 交易成功"));
		assertTrue(pos.printed(), pos.printed().contains("金额:  RMB 8.88"));

		// e-cash: EC balance [139] shows the sale's debit (on the PIN pad)
		out = pos.steps("click bMain_Others", "click bOthers_UPCash", "click bUpcash_Balance", "insert " + CHIP, "enter");
		assertTrue(out, out.contains("[pinpad] RMB 95.00"));
		// a card that also keeps a second currency's balance (DF71, DF79) but names no first currency (9F51)
		out = pos.steps("back", "back", "click bUpcash_Balance", "insert 5A=6222021234567890149F 57=6222021234567890149D3012101123456789"
				+ " 5F24=301231 9F79=000000010000 DF71=0840 DF79=000000000500 4F=A000000333010106", "enter");
		assertTrue(out, out.contains("[pinpad] 100.00"));
		// the card's records [137], latest first: the PBOC sale
		out = pos.steps("back", "back", "click bUpcash_Detail", "insert " + CHIP, "enter");
		assertTrue(out, out.contains("交易明细 (1/5)") && out.contains("授权金额:8.88"));
		// loads: cash [37] 20.00, its void [38], from the card's account [39] 10.00, from another card's account [40] 7.00
		out = pos.steps("back", "back", "click bUpcash_Load", "click bICLoad_Cash", "insert " + CHIP, "enter", "type 2000", "enter");
		pos.steps(END);
		assertTrue(pos.printed(), out.contains("00 交易成功") && pos.printed().contains("电子现金余额:115.00"));
		String load = lastVoucher(pos.printed());
		out = pos.steps("click bICLoad_Void", "type 123456", "enter", "type " + load, "enter", "enter", "insert " + CHIP, "enter");
		pos.steps(END);
		assertTrue(pos.printed(), out.contains("00 交易成功") && pos.printed().contains("电子现金余额:95.00"));
		out = pos.steps("click bICLoad_Account", "insert " + CHIP, "enter", "type 1000", "enter");
		pos.steps(END);
		assertTrue(pos.printed(), out.contains("00 交易成功") && pos.printed().contains("电子现金余额:105.00"));
		out = pos.steps("click bICLoad_NotAccount", "insert " + OUT, "enter", "insert " + CHIP, "enter", "type 700", "enter");
		pos.steps(END);
		assertTrue(pos.printed(), out.contains("00 交易成功") && pos.printed().contains("电子现金余额:112.00"));
		// the card's load log [138]
		out = pos.steps("back", "click bUpcash_LoadDetail", "insert " + CHIP, "enter");
		assertTrue(out, out.contains("圈存前余额:105.00") && out.contains("圈存后余额:112.00"));
		// EC refund [36]: the original's date, terminal, batch and voucher, the amount, confirmed, host
		out = pos.steps("back", "back", "click bUpcash_Refund", "type 123456", "enter", "insert " + CHIP, "enter", "type 1216",
				"enter", "type 11115004", "enter", "type 000001", "enter", "type 000002", "enter", "type 300", "enter", "enter");
		pos.steps(END);
		assertTrue(pos.printed(), out.contains("00 交易成功") && pos.printed().contains("电子现金退货 / EC REFUND"));

		// the last chip transaction's TVR/TSI [146]
		out = pos.steps("back", "back", "click bMain_Manage", "click bManage_Query", "click bEnquire_CardLastTrans");
		assertTrue(out, out.contains("TVR:8000000000") && out.contains("TSI:E800"));

		// a card with two applications: the one chosen (2) pays
		out = pos.steps("back", "back", "back", "back", "click bMain_Sale", "type 100", "enter", "insert " + TWO, "type 2", "enter", "enter");
		pos.steps(END);
		assertTrue(out, out.contains("1. DEBIT\n2. CREDIT") && out.contains("00 交易成功"));
		assertTrue(pos.printed(), pos.printed().contains("AID:A000000333010102"));
		// a chip that does not power on: the magnetic stripe instead
		out = pos.steps("click bMain_Sale", "type 200", "enter", "insert error", "swipe 6222020000000000003=30122011234567890", "enter");
		pos.steps(END);
		assertTrue(out, out.contains("请刷磁条卡交易") && out.contains("00 交易成功"));
		// a card with no application the terminal takes: the magnetic stripe instead
		out = pos.steps("click bMain_Sale", "type 300", "enter", "insert 5A=6222029999999999999F 4F=A000000999010101",
				"swipe 6222029999999999999=30122011234567890", "enter");
		pos.steps(END);
		assertTrue(out, out.contains("请刷磁条卡交易") && out.contains("00 交易成功"));
		// the host declines (more than the account holds): no receipt
		from = pos.printed().length();
		out = pos.steps("click bMain_Sale", "type 99999999", "enter", "insert " + CHIP, "enter", "back", "back");
		assertTrue(out, out.contains("交易拒绝"));
		assertTrue(pos.printed().length() == from);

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

		// an app's call with CardControl 1 (read the card only)
		out = pos.steps("aidl payCash {\"TransAmount\":100,\"CardControl\":1}", "insert " + CHIP, "enter");
		assertTrue(out, out.contains("\"CardNum\":\"6222021234567890123\",\"CardInserted\":1,\"RespCode\":\"00\""));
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
