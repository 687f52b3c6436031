/*
 * Asks for exactly three characters of CVN2 and stores them in transData without further checks.
 */
package com.brarovik.hspos.action.input;

public class Cvn2Action extends InputAction {
	private static final String TAG = Cvn2Action.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showInputPrompt(true, TAG, "请输入CVN2:", 3, 3,
				16);
	}

	@Override
	public int onEnter(String result) {
		appState.transData.setCvn2(result);
		return 3;
	}

}
