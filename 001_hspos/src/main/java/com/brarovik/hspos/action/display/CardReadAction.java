/*
 * Waits for a card. It opens the magnetic, contact and contactless readers that the fallback state
 * allows, and builds the prompt from trans type, amount and flags 256, 512 and 1024. Each chip
 * callback records the entry mode (5 insert, 7 tap), clears fallback and returns 3. A chip card
 * swiped on the magnetic reader sets chipCardSwiped and redraws the prompt to ask for the chip. A
 * power-on error returns 5 or switches to a swipe fallback, and several tapped cards return 5 with
 * the MoreCard error.
 */
package com.brarovik.hspos.action.display;

import com.brarovik.hspos.action.emv.PromptAction;

import android.os.Bundle;
import android.util.Log;

import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.hspos.service.EMVFunction;
import com.brarovik.util.AmountFormatter;

public class CardReadAction extends PromptAction {
	private static final String logTag = CardReadAction.class.getSimpleName();
	private String mainMessage;
	private String subMessage;
	private String hintMessage;

	@Override
	public void onCreate() {
		// Skipped when an entry mode other than 0 or 1 is already set outside fallback, when the
		// term config switch for trans type 8, 13, 18 or 21 is off, or for an inserted-card sale
		// (type 1, mode 5) without icCardError.
		if ((appState.transData.getEntryMode() != 0
				&& appState.transData.getEntryMode() != 1 && !appState.transData
				.isFallback())
				|| (appState.getTransType() == 8 && !termCfg
						.getBoolean(26))
				|| ((appState.getTransType() == 13 || appState.getTransType() == 18 || appState
						.getTransType() == 21) && !termCfg
						.getBoolean(24))
				|| (appState.getTransType() == 1 && appState.transData
						.getEntryMode() == 5 && !appState.icCardError)) {
			skipAction();
			return;
		}
		// Entry mode and card state are reset only after the skip checks, so a skipped screen
		// keeps the mode already recorded. In fallback the failed read's mode stays for
		// openCardReaders.
		if (!appState.transData.isFallback())
			appState.transData.setEntryMode((byte) 0);
		appState.cardState = -1;
		openCardReaders();
		buildPromptMessages();
		showPrompt(true, logTag, mainMessage, subMessage, hintMessage);
		appState.cardReady = false;
	}

	/**
	 * Outside fallback both chip interfaces open. In fallback only the other interface opens: a
	 * failed tap (7 or -104) opens contact, a failed insert (5) opens contactless, and any other
	 * mode opens neither.
	 */
	private void openCardReaders() {
		boolean isError = appState.transData.isFallback();
		boolean insert = !isError;
		boolean tap = !isError;
		// After a failed read, open the other chip interface as well
		if (isError) {
			switch (appState.transData.getEntryMode()) {
			case -104:
			case 7:
				insert = true;
				break;
			case 5:
				tap = true;
				break;
			default:
				break;
			}
		}

		// The magnetic reader stays closed while chipCardSwiped is set. In onCreate this runs
		// before buildPromptMessages clears the flag.
		if (!appState.chipCardSwiped) {
			openMSR(true);
		}
		if (insert) {
			openContactCard(true);
		}
		if (tap) {
			openContactlessCard(true);
		}
	}

	private void buildPromptMessages() {
		hintMessage = "";
		subMessage = "";
		mainMessage = "";
		// Trans types 0, 1, 3 and 4 show the formatted amount after the currency label only when
		// the amount is positive. With zero, only the use-your-card line is shown.
		if ((appState.getTransType() == 0
				|| appState.getTransType() == 1
				|| appState.getTransType() == 3 || appState.getTransType() == 4)
				&& !appState.chipCardSwiped && !appState.transData.isFallback()) {
			if(appState.transData.getAmount() > 0) {
				mainMessage = "金额： RMB"
					+ AmountFormatter.formatAmount(appState.transData.getAmount());
				subMessage = "请使用您的银行卡";
			} else {
				mainMessage = "请使用您的银行卡";
			}
		} else if (appState.chipCardSwiped) {
			appState.chipCardSwiped = false;
			mainMessage = "本卡是IC卡";
			// Each interface whose flag is clear adds an option starting with 或. replaceFirst
			// turns the first one into 请: with both flags clear, "或插卡或挥卡" becomes "请插卡或挥卡". With
			// both flags set the text stays empty.
			subMessage = (appState.isFlagSet(512) ? ""
					: "或插卡") + (appState.isFlagSet(1024) ? ""
					: "或挥卡");
			subMessage = subMessage.replaceFirst("^或", "请");
		} else if (appState.transData.isFallback()) {
			beepError();
			int errcd = appState.getErrorCode();
			// A zero or negative error code falls back to ReadIcError, so the fallback prompt
			// always has a message.
			if (errcd <= 0) {
				errcd = EnumTransErrCode.ReadIcError.getCode();
			}
			mainMessage = EnumTransErrCode.getMessage(errcd);
			// TryOtherCard omits the swipe instruction; every other code adds it.
			if (errcd != EnumTransErrCode.TryOtherCard.getCode()) {
				subMessage = "请刷磁条卡交易";
			}
			hintMessage = "或按取消键退出";
			// The error code is reset to 0 once its message is on screen.
			appState.setErrorCode(0);
		} else {
			// Same construction as the chip-swipe branch, with flag 256 adding the swipe option
			// first; with no flags set the text becomes "请刷卡或插卡或挥卡".
			mainMessage = (appState.isFlagSet(256) ? "" : "或刷卡")
					+ (appState.isFlagSet(512) ? ""
							: "或插卡")
					+ (appState.isFlagSet(1024) ? "" : "或挥卡");
			mainMessage = mainMessage.replaceFirst("^或", "请");
		}
	}
	
	@Override
	public int msrReadCompleted(int error) {
		Log.d(logTag, "msrReadCompleted: " + error);
		switch (error) {
		case 0:
			// A swipe whose data isIcCard(true) marks as chip resets entry mode and card state,
			// closes the magnetic reader and drops the track data. It then redraws the prompt in
			// place and returns 0; any other good swipe closes all readers and returns 3.
			if(appState.transData.isIcCard(true)) {
				appState.transData.setEntryMode((byte)0);
				appState.cardState = -1;
				openMSR(false);
				appState.chipCardSwiped = true;
				appState.transData.clearTrackData();
				buildPromptMessages();
				setUiPrompt(logTag, mainMessage, subMessage, hintMessage);
				return 0;
			} else {
				closeAllCards();
				return 3;
			}
			
		default:
			// Any nonzero swipe error calls openMSR(false) and returns 4.
			openMSR(false);
		}
		return 4;
	}

	@Override
	public void onResume() {
		// Reopens the same readers onCreate chose, following the current fallback state and entry
		// mode.
		openCardReaders();
	}

	@Override
	public void onPause() {
		closeAllCards();
	}

	@Override
	public int onEnter(Bundle args) {
		return 4;
	}

	@Override
	public int onCancel() {
		closeAllCards();
		return 1;
	}

	@Override
	public int onBack() {
		closeAllCards();
		return 1;
	}

	@Override
	public int cardInserted() {
		// An insert closes the other two readers and records entry mode 5, so openCardReaders
		// would open only contactless if this read later falls back.
		closeMSR(true);
		closeContactlessCard(true);
		appState.transData.setFallback(false);
		appState.transData.setEntryMode((byte) 5);
		return 3;
	}

	@Override
	public int cardTaped() {
		closeMSR(true);
		closeContactCard(true);
		// A tapped type 1 becomes type 35 in both appState and transData so the two stay equal;
		// emvProcessCallback does the same.
		if(appState.getTransType() == 1) {
			appState.setTransType(35);
			appState.transData.setTransType(35);
		}
		appState.transData.setFallback(false);
		appState.transData.setEntryMode((byte) 7);
		return 3;
	}

	@Override
	public int cardPowerOnError() {
		beepError();
		closeAllCards();
		// With flag 256 set, the failure ends with ReadIcError and returns 5. Otherwise the screen
		// stays with a swipe prompt, and fallback is set so a rebuilt prompt takes the fallback
		// branch.
		if (appState.isFlagSet(256)) {
			appState.setErrorCode(EnumTransErrCode.ReadIcError.getCode());
			return 5;
		} else {
			mainMessage = EnumTransErrCode.ReadIcError.getMessage();
			subMessage = "请刷磁条卡交易";
			hintMessage = "或按取消键退出";
			openMSR(false);
			setUiPrompt(logTag, mainMessage, subMessage, hintMessage);
			appState.transData.setFallback(true);
			return 0;
		}
	}
	
	@Override
	public int moreCardsTaped() {
		// Fallback is set with MoreCard as the error code, which the fallback branch of
		// buildPromptMessages reads as its message.
		appState.transData.setEntryMode((byte) (0));
		appState.cardState = -1;
		closeAllCards();
		appState.transData.setFallback(true);
		appState.setErrorCode(EnumTransErrCode.MoreCard.getCode());
		return 5;
	}

	@Override
	public int timerOccured() {
		closeAllCards();
		return 1;
	}

	@Override
	public int emvProcessCallback(byte event, byte eventParam) {
		// Handled like a tap, and additionally marks EMV as started. It stores the kernel type
		// from EMVFunction and the event pair in transData for later steps.
		closeMSR(true);
		closeContactCard(true);
		if(appState.getTransType() == 1) {
			appState.setTransType(35);
			appState.transData.setTransType(35);
		}
		appState.transData.setEmvStarted(true);
		appState.transData.setFallback(false);
		appState.transData.setEntryMode((byte) 7);
		appState.transData.setKernelType((byte) EMVFunction.emv_get_kernel_type());
		appState.transData.setEmvEvent(event);
		appState.transData.setEmvEventParam(eventParam);
		return 3;
	}

}
