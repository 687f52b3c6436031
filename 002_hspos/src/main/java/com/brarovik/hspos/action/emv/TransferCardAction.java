/*
 * Reads the transfer-in card for a transfer. onCreate marks transData as reading the in-card and
 * clears the EMV, confirmation and card state. For code 40 it opens only the contact reader; for
 * any other code it opens only the stripe reader. Reads are recorded through
 * setTransferInReadFrom, not the main read source. A power-on error sets fallback and leaves the
 * action waiting with an error line.
 */
package com.brarovik.hspos.action.emv;

import android.os.Bundle;
import android.util.Log;

import com.brarovik.hspos.api.EnumTransErrCode;

/**
 * <p>
 * <b>TransferCardAction</b> - Action to read transfer card from user<br>
 * </p>
 */

public class TransferCardAction extends PromptAction {
	private static final String LOG_TAG = TransferCardAction.class.getSimpleName();
	private String line1;
	private String line2;

	@Override
	public void onCreate() {
		super.onCreate(true);
		line2 = line1 = "";
		// CardInfoAction checks this flag to show the in-card number for codes 40 and 44.
		appState.transData.setTransferInCard(true);
		appState.transData.setEmvProcessed(false);
		// Cleared so that CardInfoAction shows the in-card number again.
		appState.cardInfoConfirmed = false;
		appState.cardState = -1;
		if (appState.getTransCode() == 40) {
			closeMSR(false);
			openContactCard(false);
			appState.transData.setSwiped(false);
			line1 = "请插入转入卡";

			if (appState.transData.isFallback())
				line2 = EnumTransErrCode.ReadIcError
						.getMessage();

		} else {
			openMSR(false);
			closeContactCard(false); 
			closeContactlessCard(false); 
			line1 = "请刷转入卡";
		}

		sendPrompt(LOG_TAG, line1, line2);
	}

	@Override
	public int msrReadCompleted(int rc) {
		int ev = 4;
		Log.d(LOG_TAG, "msrReadCompleted: " + rc);
		switch (rc) {
		case 0:
			ev = 3;
			break;
		default:
			openMSR(false);
			break;
		}

		return ev;
	}

	@Override
	public int cardInserted() {
		closeContactlessCard(false);
		appState.lights.turnOffAllLights();
		appState.transData.setFallback(false);
		appState.transData.setTransferInReadFrom((byte) 5);
		return 3;
	}

	@Override
	public int cardTaped() {
		closeContactCard(true);
		appState.lights.turnOnOnly(0);
		appState.transData.setFallback(false);
		// -104 is a read source that CardReadAction's fallback switch also checks.
		appState.transData.setTransferInReadFrom((byte) -104);
		return 3;
	}

	@Override
	public int cardPowerOnError() {
		beepError();
		// Returns 0, so the action stays. Fallback also makes onCreate show the error line when it
		// runs again for code 40.
		appState.transData.setFallback(true);
		line2 = EnumTransErrCode.ReadIcError
				.getMessage();
		setUiPrompt(LOG_TAG, line1, line2);
		return 0;
	}

	@Override
	public void onResume() {
		// Reopens only the reader that onCreate chose for this code.
		if (appState.getTransCode() == 40)
			openContactCard(false);
		else
			openMSR(false);
	}

	@Override
	public void onPause() {
		closeMSR(false);
	}

	@Override
	public int timerOccured() {
		closeMSR(false); 
		return 1;
	}

	@Override
	public int onEnter(Bundle data) {
		return 4;
	}

	@Override
	public int onCancel() {
		// Cancel and Back close the stripe reader and return 1; Cancel also turns off the lights.
		closeMSR(false);
		appState.lights.turnOffAllLights();
		return 1;
	}

	@Override
	public int onBack() {
		closeMSR(false);
		return 1;
	}

}
