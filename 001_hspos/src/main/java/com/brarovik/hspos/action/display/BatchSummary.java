/*
 * Shows the batch totals as four labelled lines: domestic-card debit and credit, then foreign-card
 * debit and credit. Each line gives the count and the formatted amount taken from the shared
 * SettlementTotals. For type 59 with no card transactions, only a toast is shown instead.
 */
package com.brarovik.hspos.action.display;

import com.brarovik.hspos.action.emv.PromptAction;

import com.brarovik.hspos.settlement.SettlementTotals;
import com.brarovik.util.AmountFormatter;

public class BatchSummary extends PromptAction {
	private static final String TAG = BatchSummary.class.getSimpleName();

	@Override
	public void onCreate() {
		SettlementTotals totals = this.appState.getTotals();

		// The empty-batch toast applies only to type 59. Any other type always shows the four
		// lines, even when every count is zero.
		if (this.appState.getTransType() == 59
				&& totals.getCardTransactionCount() == 0) {
			showToast("终端内没有交易流水");
		} else {
			String cupDebitLabel = "内卡借记:";
			String cupCreditLabel = "内卡贷记:";
			String abrDebitLabel = "外卡借记:";
			String abrCreditLabel = "外卡贷记:";

			// %03d pads the count to three digits, so 7 prints as "007". A count above 999 prints
			// in full and widens the line.
			String SUMMARY_PATTERN = "笔数: %03d, 金额: %s";

			String cupDebitLine = String.format(SUMMARY_PATTERN,
					totals.getCupDebitCount(),
					AmountFormatter.formatAmount(totals.getCupDebitAmount()));
			String cupCreditLine = String.format(SUMMARY_PATTERN,
					totals.getCupCreditCount(),
					AmountFormatter.formatAmount(totals.getCupCreditAmount()));
			String abrDebitLine = String.format(SUMMARY_PATTERN,
					totals.getAbrDebitCount(),
					AmountFormatter.formatAmount(totals.getAbrDebitAmount()));
			String abrCreditLine = String.format(SUMMARY_PATTERN,
					totals.getAbrCreditCount(),
					AmountFormatter.formatAmount(totals.getAbrCreditAmount()));

			// Labels and value lines alternate in the array, so each category name sits directly
			// above its own count and amount.
			super.showPrompt(
					true,
					TAG,
					new String[] { cupDebitLabel, cupDebitLine, cupCreditLabel,
							cupCreditLine, abrDebitLabel, abrDebitLine,
							abrCreditLabel, abrCreditLine });
		}
	}
}
