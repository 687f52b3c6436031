/*
 * Shows the outcome of a finished transaction and drives the receipt and settlement printing that
 * follow. onCreate calls prepareDisplay, which picks text from success, trans type and response
 * code, may write balances to the pin pad, and may start a print. waitingForContinue,
 * askPrintDetail, receiptPending and printing are shared by printCompleted, handleExit,
 * timerOccured and closeContactlessCardCompleted. A tapped card's receipt waits for the
 * contactless close, each copy may offer another, and a settlement print chains into detail
 * reports. In saveMode 2 the action returns 3 once nothing is left pending.
 */
package com.brarovik.hspos.action.display;

import com.brarovik.hspos.action.emv.PromptAction;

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

public class ResultPrintAction extends PromptAction {
	private static final String logTag = ResultPrintAction.class
			.getSimpleName();
	private String mainMessage;
	private String subMessage;
	private String hintMessage;
	private String statusMessage;
	/**
	 * Set by startContinueTimer after a copy prints. Enter or a timeout then prints the next copy;
	 * back or cancel stops.
	 */
	private boolean waitingForContinue;
	/**
	 * True while the settlement flow asks whether to print transaction details; handleExit
	 * consumes the answer.
	 */
	private boolean askPrintDetail;
	/**
	 * A tapped card's receipt, held until closeContactlessCardCompleted runs.
	 */
	private boolean receiptPending;
	/**
	 * Set while a print or the contactless close is underway. handleExit keeps the screen (4)
	 * while this or receiptPending holds.
	 */
	private boolean printing;

	@Override
	public void onCreate() {
		int transType = appState.getTransType();
		if(transType == 11 
				&& appState.saveMode != 0) {
			skipAction();
		} else {
			prepareDisplay(transType);
			super.showPrompt(true, logTag, mainMessage, subMessage, hintMessage, statusMessage);
		}
	}
	
	private void prepareDisplay(int transType) {
		// All flags and messages are reset first, because each branch below sets only the ones it
		// needs.
		printing = false;
		receiptPending = false;
		askPrintDetail = false;
		waitingForContinue = false;
		hintMessage = "";
		subMessage = "";
		mainMessage = "";
		statusMessage = "";
		
		byte result = appState.transData.getResultType();
		byte[] resp = appState.transData.getResponseCode();
		
		// Entry mode of the card used, the original one when recorded
		int entryMode = appState.transData.getEntryMode();
		if(appState.transData.hasOriginalEntryMode()) {
			entryMode = appState.transData.getOriginalEntryMode();
		}
		// Type 59 shows no remove-card line. Contactless modes -104 and 7 always ask to remove the
		// card; contact mode 5 asks only when cardState isn't -1.
		if(appState.getTransType() != 59) {
			if (entryMode == -104
					|| entryMode == 7) {
				statusMessage = "请移卡！";
			} else if(entryMode == 5) {
				if(appState.cardState != -1) {
					statusMessage = "请拔出IC卡！";
				}
			}
		}

		if(resp == null) {
			// A missing response code is stored as "00", so the lookups below and later readers of
			// transData always get two bytes.
			resp = new byte[]{'0', '0'};
			appState.transData.setResponseCode(resp);
		}
		String rspcd = new String(resp);
		
		// A negative EC balance means none is shown. showOnScreen only controls the screen line;
		// the pin pad always shows it.
		if(appState.transData.getEcBalance() >= 0) {
			String balstr = AmountFormatter.formatAmount(appState.transData.getEcBalance());
			subMessage = 
				appState.showOnScreen ? ("电子现金余额:" + balstr) : "";
			showOnPinPad("EC BALANCE", "RMB " + balstr);
		}
		
		if (appState.isSuccess()) {
			// On success in transaction status 0, the failure counter and config int 4 are reset,
			// undoing what the failure branch below counts up.
			if(appState.getTransStatus() == 0) {
				termCfg.setInt(4, 0);
				appState.retryCount = 0;
			}
			if (transType == 201
					|| transType == 202 
					|| transType == 210
					|| transType == 212) {
				mainMessage = "修改密码成功";
			} else if(transType == 139) {
				setTimer(5);
				mainMessage = "查询成功";
				subMessage = "请查看密码键盘";
				
				// The 9F79 and DF79 amounts are read as 6 BCD bytes each. 9F51 and DF71 are read
				// as 2 bytes each and looked up with BankInfoAgent.
				byte[] amt = new byte[6];
				byte[] secondBalance = null;
				byte[] balanceCurrency = null;
				byte[] secondCurrency = null;
				EMVFunction.emv_get_tag_data(0x9F79, amt, amt.length);
				if(EMVFunction.emv_is_tag_present(0x9F51) >= 0) {
					balanceCurrency = new byte[2];
					EMVFunction.emv_get_tag_data(0x9F51, balanceCurrency, balanceCurrency.length);
				}
				if(EMVFunction.emv_is_tag_present(0xDF71) >= 0) {
					secondCurrency = new byte[2];
					EMVFunction.emv_get_tag_data(0xDF71, secondCurrency, secondCurrency.length);
				}
				if(EMVFunction.emv_is_tag_present(0xDF79) >= 0) {
					secondBalance = new byte[6];
					EMVFunction.emv_get_tag_data(0xDF79, secondBalance, secondBalance.length);
				}

				String amtstr = AmountFormatter.formatAmount(AmountFormatter.bcdToLong(amt), false);
				
				String sub = "";
				String main = null;
				// Without DF79 the 9F79 amount is shown as a single EC BALANCE line. With DF79,
				// each amount gets the currency symbol BankInfoAgent finds for its currency tag.
				// The first amount shows with no symbol when none is found; the second is dropped.
				if(secondBalance == null) {
					sub = "RMB " + amtstr;
					main = "EC BALANCE";
				} else {
					BankInfo currencyInfo = BankInfoAgent.getBankInfo(HexUtils.toHexString(balanceCurrency));
					main = (currencyInfo != null ? currencyInfo.currencySymbol : "") + amtstr;
					currencyInfo = BankInfoAgent.getBankInfo(HexUtils.toHexString(secondCurrency));
					if (currencyInfo != null) {
						sub = currencyInfo.currencySymbol
								+ AmountFormatter.formatAmount(AmountFormatter.bcdToLong(secondBalance), false);
					}
				}
				// The screen shows the balances only when showOnScreen is set; the pin pad always
				// gets them.
				if(appState.showOnScreen) {
					hintMessage = main + "\n" + sub;
				}
				showOnPinPad(main, sub);
			
			} else if (transType == 0 || transType == 22 
					|| transType == 54) {
				setTimer(5);
				mainMessage = "查询成功";
				subMessage = "请查看密码键盘";
				
				// Balance types 0, 22 and 54 show the transData balance the same way, on the pin
				// pad always and on screen only when showOnScreen is set.
				String balstr = AmountFormatter.formatAmount(appState.transData.getBalance(), false);
				hintMessage = appState.showOnScreen ? balstr : "";
				showOnPinPad("BALANCE", balstr);
				
			} else if(transType == 59) {
				printing = true;
				// When year, month-day or time is empty, all three are refilled from the clock.
				// Each part is padded left to 2 characters, so the date becomes MMDD and the time
				// HHMMSS.
				if (FieldPadder.isAnyEmpty(new CharSequence[]{appState.transData.getYear(),
						appState.transData.getMonthDay(), appState.transData.getTime()})) {
					appState.updateDateTime();
					appState.transData.setYear(Integer.toString(appState.year));
					appState.transData.setMonthDay(FieldPadder.padLeft(Integer.toString(appState.month), 2)
							+ FieldPadder.padLeft(Integer.toString(appState.day), 2));
					appState.transData.setTime(FieldPadder.padLeft(Integer.toString(appState.hour), 2)
							+ FieldPadder.padLeft(Integer.toString(appState.minute), 2)
							+ FieldPadder.padLeft(Integer.toString(appState.second), 2));
				}
				// An empty settle flag defaults to "01" before it is passed to the settle record
				// below.
				if(TextUtils.isEmpty(appState.transData.getSettleFlag())) {
					appState.transData.setSettleFlag("01");
				}
				// The settlement is recorded under date and time along with config values 7, 1 and
				// 2. Request 109010 with 2 then prints it, and printCompleted continues the chain.
				appState.getSettleRecorder().record(
						appState.transData.getYear() + appState.transData.getMonthDay(),
						appState.transData.getTime(),
						termCfg.getInt(7),
						termCfg.getString(1),
						termCfg.getString(2),
						appState.transData.getSettleFlag());
				mainMessage = "正在打印结算单";
				subMessage = "";
				hintMessage = "请稍候";
				sendRequestToController(109010, 2);
			} else if(transType != -1) {
				// Any other trans type except -1 shows the response code with its message, when
				// ResponseCodes knows the code.
				RespCode rcObj = ResponseCodes.find(rspcd);
				if (null != rcObj) {
					mainMessage = rspcd + " " + rcObj.message;
				}

				// For a tapped card the receipt waits for the contactless reader to close.
				// printing is set even without a receipt, so exit is held until
				// closeContactlessCardCompleted clears it.
				if(entryMode == -104
						|| entryMode == 7) {
					closeContactlessCard(false);
					printing = true;
					if(!appState.isFlagSet(4) 
							&& (!appState.selfService || appState.saveMode != 2)) {
						receiptPending = true;
					}
				} else if(!appState.isFlagSet(4) 
						&& (!appState.selfService || appState.saveMode != 2)) {
					printing = true;
					hintMessage = "正在打印...";
					appState.receiptCopy = 0;
					printReceipt();
				} else if(appState.saveMode == 2) {
					business.startCustomPrint();
					return;
				}
			}
		} else {
			beepError();
			if(appState.transData.getErrorCode() == 11) {
				termCfg.setBoolean(0, 
						false);
			}
			if(appState.getTransStatus() == 0) {
				// Limit consecutive failed transactions
				if(++appState.retryCount > termCfg.getInt(11)) {
					termCfg.setInt(4, 0);
					appState.retryCount = 0;
				}
			}
			// Response category 2 with result type 3, or category 0, shows a plain reject.
			// Otherwise the failure text gets a referral hint or the response code's message. A
			// code missing from ResponseCodes is shown raw in the main line.
			if (appState.transData.getResponseCategory() == 2
					&& result == 3) {
				mainMessage = "交易拒绝";
			} else if(appState.transData.getResponseCategory() == 0) {
				mainMessage = "交易拒绝";
			} else {
				mainMessage = " 交易失败";
				if(appState.transData.getReferralFlag() == 1) {
					subMessage = "请联系发卡行";
				} else {
					RespCode rcObj = ResponseCodes.find(rspcd);
					if (null != rcObj) {
						subMessage = rspcd + " " + rcObj.message;
					} else {
						mainMessage = rspcd + " 交易失败" ;
					}
				}
			}
		}
	}
	
	@Override
	public int closeContactlessCardCompleted() {
		// The remove-card line is cleared here. Then the held receipt is printed; with none held,
		// the tap flow ends and returns 3 at once in saveMode 2.
		statusMessage = "";
		if(receiptPending) {
			receiptPending = false;
			hintMessage = "正在打印...";
			printReceipt();
		} else {
			printing= false;
			if(appState.saveMode == 2) {
				return 3;
			}
		}
		
		setUiPrompt(logTag, mainMessage, subMessage, hintMessage,
				statusMessage);
		return 0;
	}

	@Override
	public int onBack() {
		return handleExit(false);
	}
	
	@Override
	public int onEnter(Bundle args) {
		return handleExit(true);
	}
	
	@Override
	public int onCancel() {
		return handleExit(false);
	}
	
	/**
	 * Enter passes confirmed true, back and cancel pass false. Answers the detail question or the
	 * next-copy question, or leaves, returning 4 while a receipt is pending or printing.
	 */
	private int handleExit(boolean confirmed) {
		// The pin pad is blanked first for the balance types, so the balance leaves it on any
		// exit.
		clearPinPadIfIdle();

		int rc = 0;
		// Canceled or skipped in printing order for printing trade detail or not
		if (askPrintDetail) {
			askPrintDetail = false;
			if (confirmed) {
				mainMessage = "正在打印交易明细";
				termCfg.setInt(0, 19);
				sendRequestToController(109010, 4);
				setUiPrompt(logTag, mainMessage, subMessage, hintMessage,
						statusMessage);

			} else {
				// Declining details runs the rest of the chain (unsent, rejected, finish). 0x100
				// is always set, so this yields 3 from clearSessionState or -1 after starting a
				// report, mapped to 0.
				rc = dispatchPrintFlags(0x111);
				if(rc == -1) {
					rc = 0;
				}
			}
		} else if(waitingForContinue) {
			// Either answer clears waitingForContinue and restarts the timer with 60.
			resetIdleTimer();
			
			if(confirmed) {
				hintMessage = "正在打印...";
				continuePrintReceipt();
			} else {
				// Declining another copy in saveMode 2 returns 3 at once, without redrawing.
				if(appState.saveMode == 2) {
					return 3;
				}
				
				hintMessage = "打印完成";
				printing = false;
			}
			setUiPrompt(logTag, mainMessage, subMessage, hintMessage,
					statusMessage);
		} else {
			rc = (receiptPending || printing) ? 4 : 3;
		}
		return rc;
	}
	
	@Override
	public int printCompleted(int result, int printId) {
		int rc = 0;
		// Compares the configured copy count with receiptCopy + 1; e.g. count 2 with receiptCopy 0
		// offers another copy.
		if(result == 0 && termCfg.getNumber(6) > appState.receiptCopy + 1) {
			hintMessage = "是否继续打印";
			startContinueTimer(4);
		} else if (appState.getTransType() == 59) {
			// For a settlement, the print result selects the remaining steps by fall-through.
			// Result 2 asks about details when config 44 is on, else acts as 4. Result 4 gives
			// 0x111, 6 gives 0x110 and 7 gives 0x100; any other result gives 0. Example: result 6
			// tries rejected details, then finishing.
			int flags = 0;
			switch (result) {
			case 2:
				if (termCfg.getBoolean(44)) {
					askPrintDetail = true;
					mainMessage = "是否打印交易明细？";
					sendPrompt(logTag, mainMessage);
					break;
				}
				// fall through
			case 4:
				flags |= 1;
				// fall through
			case 6:
				flags |= 0x10;
				// fall through
			case 7:
				flags |= 0x100;
				break;
			default:
				break;
			}
			// -1 means a report was started or there was nothing to do; both become 0, so the
			// prompt is redrawn below.
			rc = dispatchPrintFlags(flags);
			if(rc == -1) {
				rc = 0;
			}
		} else {
			// Other trans types finish here; a printId of -1 shows the print-error text.
			printing = false;
			hintMessage = (printId == -1) ? "打印出错" : "打印完成";
			statusMessage = "";
		}
		
		if(rc == 0) {
			// In saveMode 2 the action returns 3 once no question, extra copy, held receipt or
			// print remains.
			if(!askPrintDetail && !waitingForContinue 
					&& !receiptPending && !printing && appState.saveMode == 2) {
				return 3;
			}
			setUiPrompt(logTag, mainMessage, subMessage, hintMessage,
					statusMessage);
		}
		return rc;
	}
	
	// 0x1: print unsent details, 0x10: print rejected details, 0x100: finish session
	private int dispatchPrintFlags(int flags) {
		// Only the first step that applies runs: unsent details if any are logged, else rejected
		// details if any, else finishing. Config int 0 is set to 20 or 21 before each report
		// request.
		if(0 != (flags & 1) 
				&& appState.transLog.countUnsent() > 0L) {
			mainMessage = "正在打印未成功上送交易明细";
			termCfg.setInt(0, 20);
			sendRequestToController(109010, 6);
		} else if((flags & 0x10) != 0 
				&& appState.transLog.countRejected() > 0L) {
			mainMessage = "正在打印上送后被平台拒绝交易明细";
			termCfg.setInt(0, 21);
			sendRequestToController(109010, 7);
		} else if((flags & 0x100) != 0) {
			return clearSessionState();
		}
		
		return -1;
	}
	
	/**
	 * Clears all transaction data. In call mode 2 it ends the AIDL call; otherwise config
	 * switch 42 sets needSignIn.
	 */
	private int clearSessionState() {
		appState.clearTransDetail();
		appState.clearFailTrans();
		appState.clearBatch();
		appState.deleteReversal();
		appState.clearScriptResult();

		if (appState.saveMode == 2) {
			Controller.exitAidl();
		} else if(termCfg.getBoolean(42)) {
			appState.needSignIn = true;
		}
		
		// Returns 3, the code a finished flow returns elsewhere.
		printing = false;
		return 3;
	}
	
	private void startContinueTimer(int timeout) {
		// The flag is set before the timer starts, so a timeout is read as a wish to continue
		// printing.
		waitingForContinue = true;
		startTimer(timeout);
	}
	
	private void resetIdleTimer() {
		waitingForContinue = false;
		startTimer(60);
	}
	
	@Override
	public int timerOccured() {
		clearPinPadIfIdle();
		int rc = 4;
		if (waitingForContinue) {
			// A timeout during the continue question prints the next copy as if confirmed.
			// Otherwise it returns 1, or 4 while a tapped card's receipt is still held.
			resetIdleTimer();
			continuePrintReceipt();
		} else if(!receiptPending) {
			rc = 1;
		}
		return rc;
	}
	
	private void showOnPinPad(String main, String sub) {
		byte[] cmd = sub.getBytes();
		PinPadInterface.setText(1, cmd, cmd.length, 0);	
		if(!main.equals(sub)) {
			cmd = main.getBytes();
		}
		PinPadInterface.setText(0, cmd, cmd.length, 0);
	}
	
	// Blank the pin pad after a balance was shown on it
	private void clearPinPadIfIdle() {
		int transtype = appState.getTransType();
		if (transtype == 0 ||
				transtype == 22 || 
				transtype == 54 ||
				transtype == 139) {
			// The same string of spaces overwrites both pin pad lines.
			String blank = "               ";
			showOnPinPad(blank, blank);
		}
	}
	
}
