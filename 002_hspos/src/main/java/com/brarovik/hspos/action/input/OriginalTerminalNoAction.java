/*
 * Asks for an 8-character original terminal number and stores it on transData without further
 * checks.
 */
package com.brarovik.hspos.action.input;

public class OriginalTerminalNoAction extends InputAction {
	private static final String TAG = OriginalTerminalNoAction.class.getSimpleName();
	@Override
	public void onCreate() {
		super.showInputPrompt(true, TAG, "请输入原终端号:", 8, 8,
				16);
	}

	@Override
	public int onEnter(String result) {
		appState.transData.setOrigTerminalNo(result);
		return 3;
	}
}
