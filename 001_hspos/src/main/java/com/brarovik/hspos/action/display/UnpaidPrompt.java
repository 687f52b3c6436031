/*
 * Shows the outstanding unpaid amount with a request to collect it separately. It is skipped when
 * nothing is unpaid or partial pay is off.
 */
package com.brarovik.hspos.action.display;

import com.brarovik.hspos.action.emv.PromptAction;

import android.os.Bundle;

import com.brarovik.util.AmountFormatter;

public class UnpaidPrompt extends PromptAction {
	private static final String TAG = UnpaidPrompt.class.getSimpleName();

	@Override
	public void onCreate() {
		// Both conditions are needed: a positive unpaid amount alone is not enough unless partial
		// pay is enabled.
		if (this.appState.trans.getUnpaidAmount() > 0 && this.appState.isPartialPay()) {
			setTransType("未付金额");

			String amountValue = AmountFormatter.formatAmount(this.appState.trans.getUnpaidAmount())
					+ "元";
			String footer = "请另行收取";

			super.showPrompt(false, TAG, new String[] { amountValue, footer });
		} else {
			skipAction();
		}
	}

	/**
	 * Enter and cancel return the same code, 3. Back returns 4.
	 */
	@Override
	public int onEnter(Bundle data) {
		return 3;
	}

	@Override
	public int onCancel() {
		return 3;
	}

	@Override
	public int onBack() {
		return 4;
	}
}
