/*
 * Asks for an original batch number of 1 to 6 characters and stores its integer value unchecked.
 */
package com.brarovik.hspos.action.input;

public class OriginalBatchNoAction extends InputAction {
	private static final String TAG = OriginalBatchNoAction.class.getSimpleName();
	@Override
	public void onCreate() {
		super.showInputPrompt(true, TAG, "请输入原批次号:", 1, 6,
				16);
	}

	@Override
	public int onEnter(int result) {
		appState.transData.setOrigBatchNo(result);
		return 3;
	}
}
