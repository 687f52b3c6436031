/*
 * Asks for an ID document number of 1 to 30 characters and stores it as the transaction's ID
 * number.
 */
package com.brarovik.hspos.action.input;

public class IdCardNoAction extends InputAction {
	private static final String TAG = IdCardNoAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showInputPrompt(true, TAG, "请输入证件号:", 1, 30,
				112);
	}

	@Override
	public int onEnter(String result) {
		appState.transData.setIdNo(result);
		return 3;
	}

}
