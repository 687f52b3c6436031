/*
 * Asks for an 11-character authorizing-institution code and stores it, except under transaction
 * code 9 when the auth mode is anything but 1.
 */
package com.brarovik.hspos.action.input;

public class AuthorizedOrgCodeAction extends InputAction {
	private static final String TAG = AuthorizedOrgCodeAction.class.getSimpleName();

	@Override
	public void onCreate() {
		boolean needInput = true;
		if(appState.transData.getAuthMode() != 1){
			if(appState.getTransCode() == 9){
				needInput = false;
			}
		}
		if (!needInput) {
			skipAction();
		} else {
			super.showInputPrompt(true, TAG, "请输入授权机构代码:", 11, 11, 16);
		}
		
	}

	@Override
	public int onEnter(String result) {
		appState.transData.setAuthOrgCode(result);
		return 3;
	}

}
