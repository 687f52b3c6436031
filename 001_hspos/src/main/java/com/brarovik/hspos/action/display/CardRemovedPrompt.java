/*
 * Prompts for card removal. If no card is recorded, or removal is already flagged, it ends the
 * transaction at once without showing a prompt.
 */
package com.brarovik.hspos.action.display;

import com.brarovik.hspos.action.emv.PromptAction;

import android.os.Bundle;

public class CardRemovedPrompt extends PromptAction {
	private static final String TAG = CardRemovedPrompt.class.getSimpleName();

	@Override
	public void onCreate() {
		if (this.appState.cardType == -1 || this.appState.removeCardFlag != 0) {
			this.business.endTransaction();
			return;
		} else {
			setTransType("请拔卡");
		}

		super.showPrompt(false, TAG, new String[] {});
	}

	@Override
	public int onEnter(Bundle data) {
		return 4;
	}

	@Override
	public int cardRemoved() {
		return 1;
	}

	@Override
	public int onCancel() {
		// Cancel and back reset cardType to -1, the same no-card value that onCreate checks before
		// ending the transaction.
		this.appState.cardType = -1;
		return 1;
	}

	@Override
	public int onBack() {
		return onCancel();
	}
}
