/*
 * Asks for a cardholder name of 0 to 30 characters and stores whatever is entered in transData.
 */
package com.brarovik.hspos.action.input;

public class CardholderNameAction extends InputAction {
	private static final String TAG = CardholderNameAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showInputPrompt(true, TAG, "请输入持卡人姓名:", 0, 30,
				240);
	}

	@Override
	public int onEnter(String result) {
		appState.transData.setCardholderName(result);
		return 3;
	}
}
