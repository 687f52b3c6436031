/*
 * Asks for a product item code of 1 to 30 characters and stores it on transData as entered.
 */
package com.brarovik.hspos.action.input;

public class ProductCodeAction extends InputAction {
	private static final String TAG = ProductCodeAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showInputPrompt(true, TAG, "请输入商品项目编码:", 1, 30,
				112);
	}

	@Override
	public int onEnter(String result) {
		appState.transData.setProductCode(result);
		return 3;
	}
}
