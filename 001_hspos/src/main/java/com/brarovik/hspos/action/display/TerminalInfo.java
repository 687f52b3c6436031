/*
 * Shows the terminal number, merchant number and software version, reading the numbers from
 * terminalParams.
 */
package com.brarovik.hspos.action.display;

import com.brarovik.hspos.action.emv.PromptAction;

public class TerminalInfo extends PromptAction {
	private static final String TAG = TerminalInfo.class.getSimpleName();

	@Override
	public void onCreate() {
		// The terminal number comes from key 2 and the merchant number from key 1.
		String terminal = "终端号: " + this.appState.terminalParams.getString(2);
		String merchant = "商户号: " + this.appState.terminalParams.getString(1);
		String osVersion = "软件版本号:V311611";

		super.showPrompt(true, TAG, new String[] { terminal, merchant, osVersion });
	}
}
