/*
 * Asks for an installment count and stores the integer form of the entry; the bounds passed are 1
 * and 99.
 */
package com.brarovik.hspos.action.input;

public class InstallmentCountAction extends InputAction {
	private static final String TAG = InstallmentCountAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showInputPrompt(true, TAG, "请输入分期期数:", 1, 99,
				272);
	}

	@Override
	public int onEnter(int result) {
		appState.transData.setInstallmentCount(result);
		return 3;
	}

}
