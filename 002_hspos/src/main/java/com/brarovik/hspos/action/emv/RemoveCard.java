package com.brarovik.hspos.action.emv;

import android.os.Bundle;

public class RemoveCard extends PromptAction {

	private static final String TAG = RemoveCard.class.getSimpleName();

	@Override
	public void onCreate() {
		// Asks for removal only when a card is present and removeCardFlag is 0. Otherwise the
		// business finishes at once.
		if (appState.cardType != -1
				&& appState.removeCardFlag == 0) {
			super.setTransType("请拔卡");
			super.showPrompt(false, TAG, new String[0]);
		} else {
			business.finish();
		}
	}

	@Override
	public int onEnter(Bundle b) {
		return 4;
	}

	@Override
	public int cardRemoved() {
		return 1;
	}

	@Override
	public int onCancel() {
		// Clearing cardType marks the card as gone for later checks.
		appState.cardType = -1;
		return 1;
	}

	@Override
	public int onBack() {
		return onCancel();
	}
}
