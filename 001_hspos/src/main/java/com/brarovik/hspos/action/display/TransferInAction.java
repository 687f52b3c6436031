/*
 * Waits for the transfer-in card. Type 40 accepts only a chip card on the contact reader and
 * disallows swipes; the other types accept only a swipe, with both chip readers closed. A card
 * read marks transData as transfer-in and stores the entry mode in its own transfer-in field: 5
 * for insert, -104 for tap. A chip power-on failure beeps, sets fallback and adds the read-error
 * line, but keeps the screen open for another try.
 */
package com.brarovik.hspos.action.display;

import com.brarovik.hspos.action.emv.PromptAction;

import android.os.Bundle;
import android.util.Log;

import com.brarovik.hspos.api.EnumTransErrCode;

public class TransferInAction extends PromptAction {
	private static final String logTag = TransferInAction.class.getSimpleName();
	private String subMessage;
	private String mainMessage;

	@Override
	public void onCreate() {
		super.onCreate(true);
		subMessage = "";
		mainMessage = "";
		appState.transData.setTransferIn(true);
		appState.cardReady = false;
		appState.cardState = -1;
		if(appState.getTransType() == 40) {
			closeMSR(false);
			openContactCard(false);
			appState.transData.setSwipeAllowed(false);
			mainMessage = "请插入转入卡";
			// A fallback left by an earlier failed read shows the read-error line under the insert
			// prompt.
			if(appState.transData.isFallback()) {
				subMessage = EnumTransErrCode.ReadIcError.getMessage();
			}
		} else {
			openMSR(false);
			closeContactCard(false);
			closeContactlessCard(false);
			mainMessage = "请刷转入卡";
		}
		sendPrompt(logTag, mainMessage, subMessage);
	}

	@Override
	public int msrReadCompleted(int error) {
		Log.d(logTag, "msrReadCompleted: " + error);
		switch (error) {
		case 0:
			// Any successful swipe is accepted at once, without the isIcCard check the
			// transfer-out screen makes.
			return 3;

		default:
			openMSR(false);
		}
		return 4;
	}

	@Override
	public int cardInserted() {
		closeContactlessCard(false);
		appState.transData.setFallback(false);
		appState.transData.setTransferInEntryMode((byte) 5);
		return 3;
	}

	@Override
	public int cardTaped() {
		closeContactCard(true);
		appState.transData.setFallback(false);
		appState.transData.setTransferInEntryMode((byte) -104);
		return 3;
	}

	@Override
	public int cardPowerOnError() {
		beepError();
		appState.transData.setFallback(true);
		subMessage = EnumTransErrCode.ReadIcError.getMessage();
		setUiPrompt(logTag, mainMessage, subMessage);
		return 0;
	}

	@Override
	public void onResume() {
		// Type 40 reopens its chip reader, the other types the magnetic reader.
		if (appState.getTransType() == 40)
			openContactCard(false);
		else
			openMSR(false);
	}

	@Override
	public void onPause() {
		// Pause, timeout, cancel and back all close only the magnetic reader.
		closeMSR(false);
	}

	@Override
	public int timerOccured() {
		closeMSR(false);
		return 1;
	}

	@Override
	public int onEnter(Bundle args) {
		return 4;
	}

	@Override
	public int onCancel() {
		closeMSR(false);
		return 1;
	}

	@Override
	public int onBack() {
		closeMSR(false);
		return 1;
	}

}
