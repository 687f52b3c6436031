/*
 * Builds the result screen for a finished transaction and drives receipt and settlement printing
 * from the printer and card callbacks. onCreate either skips the screen or fills the four text
 * fields through updateDisplay. The four flags reset there then decide what handleKey,
 * printCompleted, timerOccured and closeContactlessCardCompleted do. A contactless receipt waits
 * until the card is closed. Settlement saves the batch and prints its slip, then optional detail
 * and pending-record lists, before finishTransaction clears the batch data.
 */
package com.brarovik.hspos.action.emv;

import android.os.Bundle;
import android.text.TextUtils;

import com.brarovik.hspos.bank.BankInfo;
import com.brarovik.hspos.bank.BankInfoAgent;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.iso.RespCode;
import com.brarovik.hspos.iso.ResponseCodes;
import com.brarovik.hspos.service.EMVFunction;
import com.brarovik.jni.PinPadInterface;
import com.brarovik.util.AmountFormatter;
import com.brarovik.util.HexUtils;
import com.brarovik.util.FieldPadder;

/** 显示交易结果，启动打印 */
public class ResultAction extends PromptAction {
	private static final String TAG = ResultAction.class.getSimpleName();

	private String title, message, detail, subMessage;

	/**
	 * printStarted keeps keys and the timer from leaving while a print is under way or due.
	 * printPending holds a contactless receipt until the card is closed. awaitingPrintContinue
	 * marks the another-copy question, and awaitingDetailPrint marks the print-detail question.
	 */
	private boolean printStarted, awaitingPrintContinue, printPending,
			awaitingDetailPrint;

	@Override
	public void onCreate() {
		int transState = this.appState.getTransState();
		boolean skipAction = false;
		// With saveMode not 0, a failure skips this screen. A success also skips it under flag 4
		// or self-service in mode 2, except for entry modes -104 and 7, which still show so the
		// card-removal prompt appears.
		if (this.appState.saveMode != 0) {

			if (!this.appState.isSuccess()) {
				skipAction = true;
			} else {
				if (this.appState.transContext.getEntryMode() != -104
						&& this.appState.transContext.getEntryMode() != 7) {
					if (this.appState.hasFlag(4)
							|| (this.appState.selfService && this.appState.saveMode == 2)) {
						skipAction = true;
					}
				}
			}

		}
		if (skipAction) {
			skipAction();
		} else {
			updateDisplay(transState);
			super.showPrompt(true, TAG, new String[] { title, message, detail,
					subMessage });
		}

	}

	/**
	 * Every flag and text field is reset first, so nothing carries over from an earlier result
	 * shown by the same action.
	 */
	private void updateDisplay(int transState) {
		this.printStarted = false;
		printPending = false;
		awaitingDetailPrint = false;
		awaitingPrintContinue = false;

		this.subMessage = "";
		this.detail = "";
		this.message = "";
		this.title = "";
		byte authResult = appState.transContext.getAuthResult();

		byte[] rspCode = appState.transContext.getRespCode();
		// errCode holds the entry mode, not an error code.
		byte errCode = appState.transContext.getEntryMode();
		// For contactless transactions the contactless result replaces the entry mode in every
		// check below.
		if (appState.transContext.isContactless()) {
			errCode = appState.transContext.getContactlessResult();
		}

		// In settlement (state 59) no removal prompt is set. Entry mode 5 gets its prompt only
		// when cardState is not -1.
		if (appState.getTransState() != 59) {
			switch (errCode) {
			case -104:
			case 7:
				subMessage = "请移卡！";
				break;
			case 5:
				if (appState.cardState != -1)
					subMessage = "请拔出IC卡！";
				break;
			default:
				break;
			}
		}

		// A missing response code is treated as "00" and stored back, so later reads of the
		// context agree with this screen.
		if (rspCode == null) {
			rspCode = new byte[] { '0', '0' };
			appState.transContext.setRespCode(rspCode);
		}
		String respCode = new String(rspCode);
		
		// A negative EC balance is skipped. Otherwise it always goes to the PIN pad, and to the
		// screen only when showOnScreen is set.
		if(appState.transContext.getEcBalance() >= 0)
		{
			String balance = AmountFormatter.formatBalance(appState.transContext.getEcBalance());
			if (appState.showOnScreen)
				message = "电子现金余额:" + balance;
			showPinPadText("EC BALANCE", "RMB " + balance);
		}
		if (appState.isSuccess()) {
			// Success in card mode 0 clears the retry count and setting 4, undoing what the
			// failure branch below counts up.
			if( appState.getCardMode() == 0 ) { 
				appState.retryCount =0;
				termCfg.setInt(4, 0);
				
			}

			switch (transState) {
			case 201:
			case 202:
			case 210:
			case 212:
				title = "修改密码成功";
				break;
			case 139:
				setTimer(5);
				title = "查询成功";
				message = "请查看密码键盘";

				// 读出电子现金业务需要的标签值
				byte[] amount = new byte[6];
				byte[] ecIssuerAuthorData = null;// 发卡行授权数据
				byte[] ecCurrency = null;// 货币
				byte[] ecCurrCode = null;

				// Tag 9F79 is always read into six bytes. The other three tags are read only when
				// emv_is_tag_present returns zero or more, and stay null otherwise.
				EMVFunction.emv_get_tag_data(0x9F79, amount, amount.length);
				if (EMVFunction.emv_is_tag_present(0x9F51) >= 0) {
					ecCurrency = new byte[2];
					EMVFunction.emv_get_tag_data(0x9F51, ecCurrency, ecCurrency.length);
				}
				if (EMVFunction.emv_is_tag_present(0xDF71) >= 0) {
					ecCurrCode = new byte[2];
					EMVFunction.emv_get_tag_data(0xDF71, ecCurrCode, ecCurrCode.length);
				}
				if (EMVFunction.emv_is_tag_present(0xDF79) >= 0) {
					ecIssuerAuthorData = new byte[6];
					EMVFunction.emv_get_tag_data(0xDF79, ecIssuerAuthorData, ecIssuerAuthorData.length);
				}

				String amountStr = AmountFormatter.formatAmount(AmountFormatter.parseAmount(amount), false);
				String balanceStr = "";
				String balanceTitle;

				// Without tag DF79 the balance comes from 9F79 with an "RMB" prefix. With it, the
				// title carries the 9F51 currency symbol plus the 9F79 amount, and the second line
				// carries the DF79 amount under the DF71 symbol. That second line stays empty when
				// no BankInfo matches DF71.
				if (ecIssuerAuthorData == null) {
					balanceStr = "RMB " + amountStr;
					if (this.appState.showOnScreen)
						balanceTitle = "电子现金余额";
					else
						balanceTitle = "EC BALANCE";
				} else {
					BankInfo bankInfo = BankInfoAgent.getBankInfo(HexUtils.toHexString(ecCurrency));
					balanceTitle = (bankInfo != null ? bankInfo.currencySymbol : "") + amountStr;
					bankInfo = BankInfoAgent.getBankInfo(HexUtils.toHexString(ecCurrCode));
					if (bankInfo != null) {
						balanceStr = bankInfo.currencySymbol
								+ AmountFormatter.formatAmount(AmountFormatter
										.parseAmount(ecIssuerAuthorData), false);
					}
				}
				if (this.appState.showOnScreen)
					detail = balanceTitle + "\n" + balanceStr;
				showPinPadText(balanceTitle, balanceStr);
				break;
			case 0:
			case 22:
			case 54:
				setTimer(5);
				title = "查询成功";
				message = "请查看密码键盘";
				String balance = AmountFormatter
						.formatAmount(this.appState.transContext.getBalance(), false);
				detail = this.appState.showOnScreen ? balance : "";
				showPinPadText("BALANCE", balance);
				break;
			case 59:
				printStarted = true;
				// Totals are recalculated only when the year, date or time is missing; the date is
				// two padded fields and the time is three.
				if (FieldPadder.isAnyEmpty(new CharSequence[] {
						appState.transContext.getTransYear(),
						appState.transContext.getTransDate(),
						appState.transContext.getTransTime() })) {
					this.appState.calcSettleTotals();
					String year = Integer.toString(this.appState.year);
					this.appState.transContext.setTransYear(year);
					String date = FieldPadder.pad(Integer
							.toString(this.appState.month), 2)
							+ FieldPadder.pad(Integer
									.toString(this.appState.day), 2);
					this.appState.transContext.setTransDate(date);
					String time = FieldPadder.pad(Integer
							.toString(this.appState.hour), 2)
							+ FieldPadder.pad(Integer
									.toString(this.appState.minute), 2)
							+ FieldPadder.pad(Integer
									.toString(this.appState.second), 2);
					this.appState.transContext.setTransTime(time);
				}
				// An empty settle code defaults to "01" before the batch is saved.
				if (TextUtils.isEmpty(appState.transContext.getSettleCode()))
					appState.transContext.setSettleCode("01");
				// The settlement date is the year followed by the four-digit month-day from the
				// block above, or whatever the context already held.
				this.appState
						.getCurrentBatch()
						.saveSettle(
								this.appState.transContext.getTransYear()
										+ this.appState.transContext.getTransDate(),
								this.appState.transContext.getTransTime(),
								this.termCfg.getInt(7),
								this.termCfg.getString(1),
								this.termCfg.getString(2),
								this.appState.transContext.getSettleCode());
				title = "正在打印结算单";
				message = "";
				detail = "请稍候";
				sendRequestToController(109010, 2);
				break;
			case -1:
				break;
			default:
				RespCode item = ResponseCodes.find(respCode);
				if (item != null)
					title = respCode + " " + item.description;
				// For contactless entry (-104 or 7), the card is closed and the receipt is
				// deferred to closeContactlessCardCompleted. It is deferred unless flag 4 or
				// self-service in saveMode 2 applies, in which case nothing is printed.
				switch (errCode) {
				case -104:
				case 7:
					closeContactlessCard(false);
					this.appState.led.turnOnGBY(1500);
					printStarted = true;
					if (this.appState.hasFlag(4)
							|| (this.appState.selfService && this.appState.saveMode == 2)) {

					} else {
						printPending = true;
					}
					break;
				default:
					// Other entry modes print the first copy at once, with receiptCopy 0. Under
					// flag 4 or self-service, saveMode 2 ends the transaction and returns without
					// a screen, while other saveModes show the title only.
					if (!this.appState.hasFlag(4)
							&& (!this.appState.selfService || this.appState.saveMode != 2)) {
						printStarted = true;
						detail = "正在打印...";
						this.appState.receiptCopy = 0;
						this.printReceipt();
					} else if (this.appState.saveMode == 2) {
						business.endTransaction();
						return;
					}
					break;
				}

				break;
			}
		} else {
			beepError();
			appState.led.turnOnOnly(3);
			if (appState.transContext.getFailReason() == 11) {
				termCfg.setBoolean(0, false);
			}
			
			if( appState.getCardMode() == 0 ) { 
				appState.retryCount ++;
				if( appState.retryCount > termCfg.getInt(11)) {
					termCfg.setInt(4, 0);
					appState.retryCount = 0;
				}
			}
			
			// The result is "rejected" when online state is 0, or when online state is 2 with
			// authResult 3. Otherwise it is "failed": reject source 1 asks the cardholder to call
			// the issuer, and an unknown response code moves into the title.
			if ((appState.transContext.getOnlineState() == 2 && authResult == 3)
					|| appState.transContext.getOnlineState() == 0) // 拒绝
			{
				title = "交易拒绝";
			} else { // 错误
				title = " 交易失败";
				if (appState.transContext.getRejectSource() == 1)
					message = "请联系发卡行";
				else {
					RespCode item = ResponseCodes.find(respCode);
					if (item != null)
						message = respCode + " " + item.description;
					else
						title = respCode + " 交易失败";
				}
			}
		}
	}
	@Override
	public int closeContactlessCardCompleted() {
		subMessage = "";
		if (printPending) {
			printPending = false;
			detail = "正在打印...";
			printReceipt();
		} else {
			printStarted = false;
			if (appState.saveMode == 2) {
				return 3;
			}
		}

		setUiPrompt(TAG, title, message, detail, subMessage);
		return 0;
	}

	@Override
	public int onBack() {
		return handleKey(false);
	}

	@Override
	public int onEnter(Bundle data) {
		return handleKey(true);
	}

	@Override
	public int onCancel() {
		return handleKey(false);
	}

	/**
	 * The key is handled in order of state: the detail question first, then the another-copy
	 * question, then the plain result. With no question open, 3 is returned when no print is
	 * pending or running, and 4 otherwise, so keys do nothing during printing.
	 */
	private int handleKey(final boolean isConfirmKey) {
		clearPinPadText();
		int ret = 0;
		if (awaitingDetailPrint) {
			awaitingDetailPrint = false;
			if (isConfirmKey == true) {
				title = "正在打印交易明细";

				termCfg.setInt(0, 19);
				sendRequestToController(109010, 4);

				setUiPrompt(TAG, title, message, detail, subMessage);
			} else {
				// Declining the detail list runs every step with 0x0111: unsent records, then
				// rejected records, then finishing. The -1 returned while a list is still printing
				// becomes 0.
				ret = checkPendingRecords(0x0111);
				if (ret == -1) {
					ret = 0;
				}
			}
		} else if (awaitingPrintContinue) {
			// Confirm prints the next copy. Cancel ends the copies, and in saveMode 2 it leaves
			// at once.
			stopPrintWait();

			if (isConfirmKey == true) {
				detail = "正在打印...";
				continuePrintReceipt();
			} else {
				if (this.appState.saveMode == 2) {
					return 3;
				}
				printStarted = false;
				detail = "打印完成";
			}

			setUiPrompt(TAG, title, message, detail, subMessage);
		} else {
			if (!printPending && !printStarted) {
				ret = 3;
			} else {
				ret = 4;
			}
		}

		return ret;
	}

	@Override
	public int printCompleted(int resultCode, final int printStatus) {
		int ret = 0;

		// Another copy is offered while more are configured. With 2 copies and receiptCopy 0, 2
		// > 1, so the operator is asked.
		if (resultCode == 0
				&& termCfg.getNumber(6) > appState.receiptCopy + 1) // 检测是否还需继续打印
		{
			detail = "是否继续打印";
			startPrintWait(4); // 4秒钟
		} else if (appState.getTransState() == 59) {// 结算打印完成，检测是否有未上送交易
			final boolean isDetailEnabled = termCfg
					.getBoolean(0x02c);

			int checkType = 0;
			// The cases fall through to build the check mask: result 4 gives 0x111, 6 gives 0x110
			// and 7 gives 0x100. Case 2 without detail printing falls into 4. Case 2 with it
			// breaks with mask 0, which yields -1 and then 0. The codes 4, 6 and 7 match the
			// requests sent by handleKey and checkPendingRecords.
			switch (resultCode) {
			case 2:
				if (isDetailEnabled) {
					awaitingDetailPrint = true;

					title = "是否打印交易明细？";
					sendPrompt(TAG, new String[] { title });
					break;
				}
				// 未启用交易明细打印时继续检查未上送交易
			case 4:
				checkType |= 0x01;
			case 6:
				checkType |= 0x010;
			case 7:
				checkType |= 0x0100;
				break;
			default:
				break;
			}
			ret = checkPendingRecords(checkType);
			if (ret == -1) {
				ret = 0;
			}

		} else {
			printStarted = false;
			detail = (printStatus == -1) ? "打印出错" : "打印完成";
			subMessage = "";
		}

		// When nothing is left to print or answer, saveMode 2 returns 3 and skips the redraw. Any
		// other ret returns before redrawing.
		if (ret == 0) {
			if (!awaitingDetailPrint && !awaitingPrintContinue
					&& !printPending && !printStarted) {
				if (this.appState.saveMode == 2) {
					return 3;
				}
			}

			setUiPrompt(TAG, title, message, detail, subMessage);
		}
		return ret;
	}

	/** @param checkType 0x0001:未成功上送交易明细 0x0010:上送后被平台拒绝交易明细 0x0100:结束结算 */
	private int checkPendingRecords(int checkType) {
		// The first matching step wins: unsent records are printed before rejected ones, and
		// finishing comes only after both. The method returns 3 from finishTransaction, and -1
		// both after sending a print request and when nothing applies.
		int ret = -1;
		if ((checkType & 0x01) != 0 && appState.transRecords.countUnsent() > 0) {
			title = "正在打印未成功上送交易明细";
			termCfg.setInt(0, 20);
			sendRequestToController(109010, 6);
		} else if ((checkType & 0x010) != 0 && appState.transRecords.countRejected() > 0) {
			title = "正在打印上送后被平台拒绝交易明细";
			termCfg.setInt(0, 21);
			sendRequestToController(109010,7);
		} else if ((checkType & 0x0100) != 0) {
			ret = finishTransaction();
		} else {
			return -1;
		}
		return ret;
	}

	private int finishTransaction() {
		// The transaction detail and the failed transactions are cleared, the batch number is
		// advanced, and the reversal and the script results are deleted.
		appState.clearTransDetail();
		appState.clearFailTrans();
		appState.clearBatch();
		appState.clearReversal();
		appState.clearScriptResult();
		// saveMode 2 leaves through Controller.exitAidl. Otherwise a sign-in is required next time
		// only when setting 0x02a is true.
		if (appState.saveMode == 2) {
			Controller.exitAidl();
		} else {
			if (this.termCfg.getBoolean(0x02a)) {
				appState.needSignIn = true;
			}
		}

		printStarted = false;
		return 3;
	}

	/**
	 * The another-copy question times out after the given seconds. stopPrintWait replaces this
	 * with a 60-second timer.
	 */
	private void startPrintWait(int expiredSeconds) {
		awaitingPrintContinue = true;
		this.startTimer(expiredSeconds);
	}

	private void stopPrintWait() {
		awaitingPrintContinue = false;
		this.startTimer(60);
	}

	@Override
	public int timerOccured() {
		// A timeout during the copy question prints the next copy, as confirm does. Otherwise it
		// returns 3, unless a contactless receipt is still pending, in which case it returns 4.
		int ret = 4;
		clearPinPadText();
		if (awaitingPrintContinue) {
			stopPrintWait();
			continuePrintReceipt();
		} else if (!printPending) {
			ret = 3;
		}
		return ret;
	}

	private void showPinPadText(String row1Text, String row2Text) {
		// Row 1 gets row2Text. Row 0 gets row1Text, or the same bytes again when both strings are
		// equal. Both are encoded with the platform default charset.
		byte text[] = row2Text.getBytes();
		PinPadInterface.setText(1/* textRow */, text, text.length, 0);
		if (!row1Text.equals(row2Text))
			text = row1Text.getBytes();
		PinPadInterface.setText(0/* textRow */, text, text.length, 0);
	}

	private void clearPinPadText() {
		int transState = this.appState.getTransState();
		// Only states 0, 22, 54 and 139 write balance text to the PIN pad, so only they overwrite
		// both rows with fifteen spaces.
		switch (transState) {
		case 0:
		case 22:
		case 54:
		case 139:
			String str = "               ";
			showPinPadText(str, str);
			break;
		}
	}
}
