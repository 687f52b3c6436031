/*
 * Asks for a 12-character original reference number and stores it as both the reference number and
 * the original reference number.
 */
package com.brarovik.hspos.action.input;

public class OriginalReferenceNoAction extends InputAction {
	private static final String TAG = OriginalReferenceNoAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showInputPrompt(true, TAG, "请输入原参考号:", 12, 12, 112);
	}

	@Override
	public int onEnter(String result) {
		appState.transData.setReferenceNo(result);
		appState.transData.setOrigReferenceNo(result);
		return 3;
	}

}
