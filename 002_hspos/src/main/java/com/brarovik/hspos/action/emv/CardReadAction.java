/*
 * Reads a card from the stripe, contact and contactless readers and reports the outcome through
 * the int results of the card callbacks. onCreate decides whether to skip, resets read state,
 * opens readers and builds three prompt lines. msrReadCompleted, cardInserted, cardTaped,
 * emvProcessCallback and the error callbacks then record the read source, fallback and EMV results
 * in appState.transData for later actions. openReaders and buildPrompt serve both the first
 * display and the retries after a swiped chip card or a power-on error. The prompt lines are
 * fields so callbacks can redraw them.
 */
package com.brarovik.hspos.action.emv;

import android.os.Bundle;
import android.util.Log;

import com.brarovik.util.AmountFormatter;
import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.hspos.service.EMVFunction;

/**
 * <p>
 * <b>CardReadAction</b> - Action for read card input from various methods
 * supported<br>
 * </p>
 */

public class CardReadAction extends PromptAction {
	private static final String LOG_TAG = CardReadAction.class.getSimpleName();
	private String line1;
	private String line2;
	private String line3;

	@Override
	public void onCreate() {
		// Skips when a card was already read from a source other than 0 or 1 outside fallback, for
		// code 8 with config 26 off, for codes 13, 18 or 21 with config 24 off, or for code 1
		// after a contact read (source 5) without an IC error.
		if ((appState.transData.getReadFrom() != 0
				&& appState.transData.getReadFrom() != 1 
				&& !appState.transData.isFallback())
				|| (appState.getTransCode() == 8 && !termCfg
						.isEnabled(26))
				|| ((appState.getTransCode() == 13 || appState.getTransCode() == 18 || appState
						.getTransCode() == 21)
						&& !termCfg.isEnabled(24))
				|| (appState.getTransCode() == 1
						&& appState.transData.getReadFrom() == 5 && !appState.icCardError)) {
			skipAction();
			return;
		}

		// Read source and state are reset before the readers open, so no result from an earlier
		// read is kept. In fallback the failed read's source stays for openReaders.
		if (!appState.transData.isFallback())
			appState.transData.setReadFrom((byte) 0);
		appState.cardState = -1;
		openReaders();
		buildPrompt();
		showPrompt(true, LOG_TAG, line1, line2, line3);

		// Cleared so CardInfoAction shows the number of the card read now.
		appState.cardInfoConfirmed = false;
	}

	/**
	 * Outside fallback both chip readers open. In fallback, read source -104 or 7 opens contact, 5
	 * opens contactless and any other source opens neither. For example, after a failed insert
	 * (source 5) only contactless and perhaps the stripe reader are opened.
	 */
	private void openReaders() {
		boolean fallback = appState.transData.isFallback();
		boolean openContact = !fallback;
		boolean openContactless = !fallback;

		// after a failed read only the reader matching the previous card type stays closed
		if (fallback) {
			switch (appState.transData.getReadFrom()) {
			case -104:
			case 7:
				openContact = true;
				break;
			case 5:
				openContactless = true;
				break;
			}
		}

		// chipCardSwiped is set by BankCardPayAction or msrReadCompleted; onCreate calls
		// buildPrompt after this, and buildPrompt clears the flag.
		if (!appState.chipCardSwiped)
			openMSR(true);

		if (openContact)
			openContactCard(true);

		if (openContactless)
			openContactlessCard(true);
	}

	/**
	 * For codes 0, 1, 3 and 4 with no swiped chip card and no fallback, the amount is shown when
	 * it is positive. Otherwise one of three prompts is built: the swiped-chip warning, the
	 * fallback error, or the list of entry methods. In that list each of flags 256, 512 and 1024
	 * that is not set adds an option, and the first 或 becomes 请; with only 512 set, 或刷卡或挥卡 becomes
	 * 请刷卡或挥卡.
	 */
	private void buildPrompt() {
		line3 = line2 = line1 = "";

		if ((appState.getTransCode() == 0
				|| appState.getTransCode() == 1
				|| appState.getTransCode() == 3 
				|| appState.getTransCode() == 4)
				&& !appState.chipCardSwiped && !appState.transData.isFallback()) {
			if (appState.transData.getAmount() > 0) {
				line1 = "金额： RMB"
						+ AmountFormatter.formatAmount(appState.transData
								.getAmount());
				line2 = "请使用您的银行卡";
			} else {
				line1 = "请使用您的银行卡";
			}
		} else {
			if (appState.chipCardSwiped) {
				appState.chipCardSwiped = false;
				line1 = "本卡是IC卡";
				String tmp1 = "";

				if (!appState.hasFlag(512))
					tmp1 = "或插卡";

				String tmp2 = "";

				if (!appState.hasFlag(1024))
					tmp2 = "或挥卡";

				tmp1 = (tmp1 + tmp2);
				tmp1 = tmp1.replaceFirst("^或", "请");
				line2 = tmp1;

			} else if (appState.transData.isFallback()) {
				beepError();
				// An unset error (0 or less) shows ReadIcError. TryOtherCard drops the swipe hint.
				// The code is reset to 0 afterwards, so the message is not repeated.
				int error = appState.getErrorCode();
				if (error <= 0)
					error = EnumTransErrCode.ReadIcError
							.getCode();
				line1 = EnumTransErrCode.getMessage(error);
				if (error != EnumTransErrCode.TryOtherCard.getCode())
					line2 = "请刷磁条卡交易";
				line3 = "或按取消键退出";
				appState.setErrorCode(0);
			} else {
				String tmp1 = "";

				if (!appState.hasFlag(256))
					tmp1 = "或刷卡";

				String tmp2 = "";

				if (!appState.hasFlag(512))
					tmp2 = "或插卡";

				String tmp3 = "";

				if (!appState.hasFlag(1024))
					tmp3 = "或挥卡";

				tmp1 = (tmp1 + tmp2 + tmp3);
				tmp1 = tmp1.replaceFirst("^或", "请");
				line1 = tmp1;
			}
		}
	}

	@Override
	public int msrReadCompleted(int rc) {
		int ev = 4;
		Log.d(LOG_TAG, "msrReadCompleted: " + rc);
		switch (rc) {
		case 0:
			// A swiped chip card resets the read source and cardState, reopens the stripe reader,
			// clears the card data, redraws the chip prompt and returns 0 to keep waiting; any
			// other good swipe closes all readers and returns 3.
			if (appState.transData.isChipCard(true)) {
				appState.transData.setReadFrom((byte) 0);
				appState.cardState = -1;
				openMSR(false);
				appState.chipCardSwiped = true;
				appState.transData.clearCardData();
				buildPrompt();
				setUiPrompt(LOG_TAG, line1, line2, line3);
				ev = 0;
				break;
			} else {
				closeAllCards();
				ev = 3;
			}
			break;
		default:
			// Any nonzero rc reopens the stripe reader and returns 4.
			openMSR(false);
			break;
		}

		return ev;
	}

	@Override
	public void onResume() {
		openReaders();
	}

	@Override
	public void onPause() {
		closeAllCards();
	}

	@Override
	public int onEnter(Bundle data) {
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
		closeMSR(true);
		closeContactlessCard(true);
		appState.lights.turnOffAllLights();
		appState.transData.setFallback(false);
		appState.transData.setReadFrom((byte) 5);
		return 3;
	}

	@Override
	public int cardTaped() {
		closeMSR(true);
		closeContactCard(true);

		// A tap under code 1 switches both appState and transData to code 35; emvProcessCallback
		// does the same.
		if (appState.getTransCode() == 1) {
			appState.setTransCode(35);
			appState.transData.setTransCode(35);
		}

		appState.lights.turnOnOnly(0);
		appState.transData.setFallback(false);
		appState.transData.setReadFrom((byte) 7);
		return 3;
	}

	@Override
	public int cardPowerOnError() {
		beepError();
		closeAllCards();

		// With flag 256 set, the same flag that drops the swipe option from the prompt, the action
		// returns 5 with ReadIcError. Otherwise it returns 0, reopens the stripe reader and sets
		// fallback.
		if (appState.hasFlag(256)) {
			appState.setErrorCode(EnumTransErrCode.ReadIcError
					.getCode());
			return 5;
		} else {
			line1 = EnumTransErrCode.ReadIcError
					.getMessage();
			line2 = "请刷磁条卡交易";
			line3 = "或按取消键退出";
			openMSR(false);
			setUiPrompt(LOG_TAG, line1, line2, line3);
			appState.transData.setFallback(true);
		}

		return 0;
	}

	@Override
	public int moreCardsTaped() {
		// Clears the read state, sets fallback and the MoreCard error, and returns 5, as in the
		// flag-256 branch of cardPowerOnError.
		appState.transData.setReadFrom((byte) 0);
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
	public int emvProcessCallback(byte status, byte err) {
		closeMSR(true);
		closeContactCard(true);
		appState.lights.turnOnOnly(0);

		if (appState.getTransCode() == 1) {
			appState.setTransCode(35);
			appState.transData.setTransCode(35);
		}

		appState.transData.setEmvProcessed(true);
		appState.transData.setFallback(false);
		appState.transData.setReadFrom((byte) 7);
		appState.transData.setKernelType(((byte) EMVFunction
				.emv_get_kernel_type()));
		appState.transData.setEmvStatus(status);
		appState.transData.setEmvError(err);
		return 3;
	}

}
