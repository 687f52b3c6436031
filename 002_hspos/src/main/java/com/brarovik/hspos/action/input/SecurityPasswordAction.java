/*
 * Checks an 8-character security password against config entry 8. For code 162, a match also
 * copies the merchant and terminal numbers into config entries 1 and 2 and sets
 * terminalInfoChanged.
 */
package com.brarovik.hspos.action.input;

public class SecurityPasswordAction extends InputAction {
	private final static String TAG = SecurityPasswordAction.class.getSimpleName();

	/**
	 * 商户号与终端号均无需更新时，无需输入
	 */
	@Override
	public void onCreate() {
		boolean needInput = true;
		if (appState.getTransCode() == 162) {
			// The prompt is skipped only when both numbers are either the wrong length (15 for
			// merchant, 8 for terminal) or equal to the stored value.
			if (appState.transData.getMerchantNo().length() != 15 || appState.transData.getMerchantNo().equals(termCfg.getString(1)))
				if (appState.transData.getTerminalNo().length() != 8 || appState.transData.getTerminalNo().equals(termCfg.getString(2)))
					needInput = false;
		}

		if (!needInput) {
			skipAction();
		} else {
			super.showInputPrompt(true, TAG,
					"请输入安全密码:",
					8, 8, 2064);
		}
	}

	@Override
	public int onEnter(String result) {
		int stat = 3;
		if (!termCfg.getString(8).equals(result)) {
			setUIDispData("安全密码错");
			stat = 0;
		} else if (appState.getTransCode() == 162){
			termCfg.setString(1, appState.transData.getMerchantNo());
			termCfg.setString(2, appState.transData.getTerminalNo());
			appState.terminalInfoChanged = true;
		}
		return stat;
	}
}
