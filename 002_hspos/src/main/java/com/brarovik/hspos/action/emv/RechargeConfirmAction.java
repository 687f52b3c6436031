/*
 * Confirms the amount once a card number is present. For codes 42 and 44 it also records the
 * original trace and batch numbers, shows the rechargeable and requested amounts, and sets
 * adjustRequired when the request exceeds the rechargeable amount. That flag then decides what
 * Enter and Cancel return.
 */
package com.brarovik.hspos.action.emv;

import android.os.Bundle;
import android.text.TextUtils;

import com.brarovik.util.AmountFormatter;

/**
 * <p>
 * <b>RechargeConfirmAction</b> - Action to ask for confirmation of recharge
 * amount from user<br>
 * </p>
 */

public class RechargeConfirmAction extends PromptAction {
	private static final String LOG_TAG = RechargeConfirmAction.class
			.getSimpleName();
	private boolean adjustRequired;

	@Override
	public void onCreate() {
		String cardNumber = appState.transData.getCardNo();
		if (TextUtils.isEmpty(cardNumber)) {
			skipAction();
			return;
		}

		adjustRequired = false;
		String line1 = "请确认金额:";
		String line2 = AmountFormatter.formatAmount(
				appState.transData.getAmount());
		String line3 = "按[取消]键修改";

		// Example: rechargeable 50.00 and amount 80.00 set adjustRequired, so Enter returns 4 and
		// Cancel switches to transaction 11 and also returns 4.
		if (appState.getTransCode() == 42
				|| appState.getTransCode() == 44) {
			appState.transData.setTransCode(appState.getTransCode());
			appState.transData.setOrigTraceNo(appState
					.transData.getTraceNo());
			appState.transData.setOrigBatchNo(appState.getBatch().getBatchNo());

			line1 = "可充金额:"
					+ AmountFormatter.formatAmount(
							appState.transData.getRechargeableAmount())
					+ "元";
			line2 = "充值金额:"
					+ AmountFormatter.formatAmount(
							appState.transData.getAmount())
					+ "元";
			line3 = "按确认键继续";
			if (appState.transData.getRechargeableAmount() < appState.transData
					.getAmount()) {
				line3 = "请按取消键调整金额";
				adjustRequired = true;
			}
		}

		super.showPrompt(true, LOG_TAG, line1, line2, line3);
	}

	@Override
	public int onEnter(Bundle data) {
		return adjustRequired ? 4 : 3;
	}

	@Override
	public int onCancel() {
		// Outside codes 42 and 44 Cancel returns 2, as onBack does; inside them it returns 1
		// unless an adjustment is needed.
		int ev = 2;
		if (appState.getTransCode() == 42
				|| appState.getTransCode() == 44) {
			ev = 1;
			if (adjustRequired) {
				business.switchTrans(11, false);
				ev = 4;
			}
		}
		return ev;
	}

	@Override
	public int onBack() {
		return 2;
	}
}
