/*
 * Waits for the transfer-out card with the magnetic and contact readers open, marking transData as
 * not transfer-in. If isIcCard(true) marks a swipe as chip, its track data is dropped,
 * chipCardSwiped is set and the prompt asks for insertion while the screen stays. Any other good
 * swipe closes all readers and returns 3. An insert records entry mode 5 and clears fallback; a
 * power-on failure sets fallback and shows a power-on error line.
 */
package com.brarovik.hspos.action.display;

import com.brarovik.hspos.action.emv.PromptAction;

import android.os.Bundle;
import android.util.Log;

import com.brarovik.hspos.api.EnumTransErrCode;

public class TransferOutAction extends PromptAction {
	private static final String logTag = TransferOutAction.class.getSimpleName();
	private String subMessage;
	private String mainMessage;

	@Override
	public void onCreate() {
		super.onCreate(true);
		openMSR(false);
		openContactCard(false);
		appState.cardReady = false;
		appState.transData.setTransferIn(false);
		mainMessage = "请刷或插转出卡";
		subMessage = "";
		// A fallback left by an earlier failed read shows the read-error line under the prompt.
		if (appState.transData.isFallback()) {
			subMessage = EnumTransErrCode.ReadIcError.getMessage();
		}
		sendPrompt(logTag, mainMessage, subMessage);
	}

	@Override
	public int msrReadCompleted(int error) {
		Log.d(logTag, "msrReadCompleted: " + error);
		switch (error) {
		case 0:
			if (appState.transData.isIcCard(true)) {
				appState.transData.clearTrackData();
				appState.chipCardSwiped = true;
				mainMessage = "请插转出卡";
				subMessage = "本卡是IC卡";
				setUiPrompt(logTag, mainMessage, subMessage);
				return 0;
			} else {
				closeAllCards();
				return 3;
			}

		default:
			// A failed swipe calls openMSR(false) and returns 4, keeping the screen.
			openMSR(false);
		}
		return 4;
	}

	@Override
	public void onResume() {
		openMSR(false);
		openContactCard(false);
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
		closeMSR(true);
		appState.transData.setFallback(false);
		appState.transData.setEntryMode((byte) 5);
		return 3;
	}

	@Override
	public int cardPowerOnError() {
		appState.transData.setFallback(true);
		subMessage = "IC卡上电失败";
		setUiPrompt(logTag, mainMessage, subMessage);
		return 0;
	}

	@Override
	public int timerOccured() {
		closeAllCards();
		return 1;
	}

}
