/*
 * Shows the read card number once per transaction and asks for confirmation, using
 * appState.cardInfoConfirmed as a once-only flag that CardReadAction and TransferCardAction clear
 * before each new read.
 */
package com.brarovik.hspos.action.emv;

import android.os.Bundle;
import android.text.TextUtils;

import com.brarovik.util.AmountFormatter;

/**
 * <p>
 * <b>CardInfoAction</b> - Action to show card info to user and giving a
 * confirmation option<br>
 * </p>
 */

public class CardInfoAction extends PromptAction {
	private static final String LOG_TAG = CardInfoAction.class.getSimpleName();

	@Override
	public void onCreate() {
		String cardNumber = appState.transData.getCardNo();
		// Skipped when the number was already confirmed, when the read source is 0 or 1, or when
		// no card number is set.
		if (appState.cardInfoConfirmed || appState.transData.getReadFrom() == 1
				|| appState.transData.getReadFrom() == 0
				|| TextUtils.isEmpty(cardNumber)) {
			skipAction();
			return;
		}

		String line1 = "卡号  CARD INFO";
		// For trans codes 44 and 40 the label names the in-card or out-card, and for the in-card
		// its own number replaces the main card number.
		if (appState.getTransCode() == 44 || appState.getTransCode() == 40) {
			if (appState.transData.isTransferInCard()) {
				line1 = "转入卡" + line1;
				cardNumber = appState.transData.getTransferInCardNo();
			} else {
				line1 = "转出卡" + line1;
			}
		}
		String line2 = AmountFormatter.formatCardNo(cardNumber);
		String line3 = "确定?";
		// Set before display, so a second pass through this action skips.
		appState.cardInfoConfirmed = true;

		setTimer(30);
		super.showPrompt(true, LOG_TAG, line1, line2, line3);
	}

	@Override
	public int onEnter(Bundle data) {
		return 3;
	}
}
