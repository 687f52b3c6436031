/*
 * Waits for a bank card on the stripe reader and the contact chip reader, and turns each reader
 * outcome, key press or exit into an int result for the caller. onCreate shows the prompt and then
 * calls onResume, which opens both readers and sets appState.waitingForCard. Each path that ends
 * the wait clears that flag and closes readers. The read source, the fallback and error flags and
 * chipCardSwiped are left in appState for the actions that run next.
 */
package com.brarovik.hspos.action.emv;

import android.os.Bundle;
import android.util.Log;

import com.brarovik.hspos.api.EnumTransErrCode;

public class BankCardPayAction extends PromptAction {
	private static final String LOG_TAG = BankCardPayAction.class.getSimpleName();
	private String versionText = "V311614";

	private String insertCardHint = "请刷卡或插卡";

	@Override
	public void onCreate() {
		// showTitle is false here; clockTick later resends the same three lines through
		// sendPrompt, which does not run the base onCreate again.
		super.showPrompt(false, LOG_TAG, versionText, insertCardHint, getTransLabel());
		onResume();
	}

	@Override
	public void setDefaultTitleAndTransType() {
		setTitleAndTransType(null, "银行卡支付");
	}

	@Override
	public void onPause() {
		closeCards();
	}

	@Override
	public void onResume() {
		openMSR(false);
		openContactCard(false);
		appState.waitingForCard = true;
	}

	@Override
	public int msrReadCompleted(int rc) {
		// Stays 4 for rc -2, where the stripe reader is reopened, and for any rc other than 0 or
		// -1, where nothing is reopened.
		int ev = 4;
		Log.d(LOG_TAG, "msrReadCompleted: " + rc);
		switch (rc) {
		case 0:
		    // A swiped chip card has its data cleared and chipCardSwiped set, which CardReadAction
		    // reads to keep the stripe reader closed.
		    if (appState.transData.isChipCard(false)) {
				appState.transData.clearCardData();
				appState.chipCardSwiped = true;
			}
			ev = 6; 
			break;
		case -1:
			// terminate the whole action
			appState.setErrorCode(EnumTransErrCode.OpenMsrError
					.getCode());
			ev = 5;
			break;
		case -2:
			// try again
			openMSR(false);
			break;
		}

		// Only results 5 and 6 end the wait; on 4 the contact reader stays open, so an inserted
		// card can still arrive.
		if (ev == 5 || ev == 6) {
			closeContactCard(false);
			appState.waitingForCard = false;
		}

		return ev;
	}
	
	@Override
	public int cardInserted() {
		closeMSR(false);
		appState.waitingForCard = false;
		appState.icCardError = false;
		appState.transData.setFallback(false);
		// Read source 5 is the value CardReadAction's onCreate tests, together with trans code 1
		// and icCardError, to decide whether to skip.
		appState.transData.setReadFrom((byte) 5);
		return 6;
	}

	@Override
	public int cardPowerOnError() {
		closeMSR(false);
		appState.waitingForCard = false;
		// icCardError true plus fallback true keep both of CardReadAction's skip clauses from
		// matching, so the card is read again there in fallback mode.
		appState.icCardError = true;
		appState.transData.setFallback(true);
		appState.setErrorCode(EnumTransErrCode.ReadIcError
				.getCode());
		return 6;
	}

	/**
	 * Enter, Back and Cancel all close the readers and return the base class's cancel result, so
	 * Enter never continues the transaction.
	 */
	private int exitAction() {
		closeCards();
		return super.onCancel();
	}

	@Override
	public int onEnter(Bundle data) {
		return exitAction();
	}

	@Override
	public int onBack() {
		return exitAction();
	}

	@Override
	public int onCancel() {
		return exitAction();
	}

	@Override
	public int onKeyPressed(int key) {
		int ev = 4;
		// Key 49 gives 7 and key 50 gives 8; any other key returns 4 and leaves the readers open.
		switch (key) {
		case 49:
			ev = 7;
			break;
		case 50:
			ev = 8;
			break;
		}
		if (ev != 4)
			closeCards();
		return ev;
	}

	@Override
	public void clockTick() {
		sendPrompt(LOG_TAG, versionText, insertCardHint, getTransLabel());
	}

	protected void closeCards() {
		closeAllCards();
		appState.waitingForCard = false;
	}

	protected String getTransLabel() {
		return appState.getTransName(null, 143);
	}
	
}
