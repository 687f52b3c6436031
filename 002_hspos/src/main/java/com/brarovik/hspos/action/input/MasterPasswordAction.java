/*
 * Checks a 6-character supervisor password against config entry 7. The prompt is skipped when
 * transData already marks the password as checked.
 */
package com.brarovik.hspos.action.input;

public class MasterPasswordAction extends InputAction {
	private static final String TAG = MasterPasswordAction.class.getSimpleName();

	@Override
	public void onCreate() {
		if(appState.transData.isMasterPasswordChecked()){
			skipAction();
		} else {
			super.showInputPrompt(true, TAG, "请输入主管密码:", 6, 6,
					2064);
		}
	}

	@Override
	public int onEnter(String result) {
		int stat = 3;
		// A mismatch returns 0 and shows 密码错.
		if(!result.equals(termCfg.getString(7))){
			setUIDispData("密码错");
			stat = 0;
		}
		return stat;
	}
	
}
