/*
 * Waits for a card by swipe, contact insert, contactless tap or a keyed 13 to 19 character number.
 * onCreate and onResume open all three readers. Insert and tap close the other readers, and pause,
 * timeout, cancel and back close them all. The path taken is recorded as entry mode 5 for insert,
 * 7 for tap or 1 for keyed.
 */
package com.brarovik.hspos.action.input;

import android.util.Log;

public class CardSwipeAction extends InputAction {

	private final static String TAG = CardSwipeAction.class.getSimpleName();
	@Override
	public void onCreate() {
		appState.cardDetected = false;
		openEnabledCards();
		// Each enabled card type adds a 或 phrase, then the first 或 becomes 请. With all three
		// disabled, the prompt reads 请输入卡号.
		String info = (appState.isCardTypeDisabled(256) ? "" : "或刷卡")
				+ (appState.isCardTypeDisabled(512) ? "" : "或插卡")
				+ (appState.isCardTypeDisabled(1024) ? "" : "或挥卡")
				+ "或输入卡号";
		// 首个“或”替换为“请”
		info = new StringBuilder(info).replace(0, 1, "请").toString();
		super.showInputPrompt(true, TAG, info, 13, 19,
				16);
	}

	private void openEnabledCards() {
		openMSR(true);
		openContactCard(true);
		openContactlessCard(true);
	}

	@Override
	public int msrReadCompleted(int result) {
		Log.d(TAG, "msrReadCompleted: " + result);
		int stat = 4;
		switch (result) {
		case 0:
			stat = 3;
			// A swiped card flagged as IC is rejected with 本卡是IC卡. MSR is closed, the swiped data
			// is cleared and 0 is returned.
			boolean isIcCard = appState.transData.isIcCard(true);
			if (isIcCard) {
				openMSR(false);
				appState.transData.clearCardData();
				stat = 0;
				setUIDispData("本卡是IC卡");
				return stat;
			}
			closeAllCards();
			break;
		default:
			openMSR(false);
			break;
		}
		return stat;
	}

	@Override
	public void onResume() {
		openEnabledCards();
	}

	@Override
	public void onPause() {
		closeAllCards();
	}

	@Override
	public int cardInserted() {
		closeMSR(true);
		closeContactlessCard(true);
		appState.transData.setFallback(false);
		appState.transData.setEntryMode((byte) 5);
		return 3;
	}

	@Override
	public int cardTaped() {
		closeMSR(true);
		closeContactCard(true);
		appState.transData.setFallback(false);
		appState.transData.setEntryMode((byte) 7);
		return 3;
	}

	@Override
	public int cardPowerOnError() {
		// Sets fallback true; the insert and tap paths reset it to false.
		appState.transData.setFallback(true);
		setUIDispData("IC卡上电失败");
		return 0;
	}

	@Override
	public int timerOccured() {
		closeAllCards();
		return 1;
	}

	@Override
	public int onEnter(String result) {
		int stat = 3;
		appState.transData.setEntryMode((byte) 1);
		appState.transData.setCardNo(result);
		return stat;
	}

	@Override
	public int onCancel() {
		closeAllCards();
		return 1;
	}

	@Override
	public int onBack() {
		closeAllCards();
		return 1;
	}
}
