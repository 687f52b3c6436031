/*
 * Tells the operator to collect an unpaid remainder separately when the transaction has one and
 * appState asks for the notice; otherwise the action is skipped.
 */
package com.brarovik.hspos.action.emv;

import android.os.Bundle;

import com.brarovik.util.AmountFormatter;

public class UnpaidAmount extends PromptAction {
	private static final String TAG = UnpaidAmount.class.getSimpleName();

	@Override
	public void onCreate() {
		if (appState.trans.getUnpaidAmount() > 0
				&& appState.needsUnpaidNotice()) {
			super.setTransType("未付金额");
			String amountLine = AmountFormatter.formatAmount(appState.trans.getUnpaidAmount())+"元";
			super.showPrompt(false, TAG, new String[] { amountLine, "请另行收取" });
		} else {
			skipAction();
		}
	}

	@Override
	public int onEnter(Bundle b) {
		return 3;
	}

	@Override
	public int onCancel() {
		return 3;
	}

	@Override
	public int onBack() {
		// Back returns 4, while Enter and Cancel both return 3.
		return 4;
	}
}
