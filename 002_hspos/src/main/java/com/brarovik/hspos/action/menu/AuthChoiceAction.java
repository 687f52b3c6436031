/*
 * Offers a menu of authorization methods and stores the 0-based choice as the auth method. The
 * menu has three entries when termCfg boolean 90 is set and two otherwise. onCreate must run
 * before onEnter, since onEnter checks against the options array that onCreate picks.
 */
package com.brarovik.hspos.action.menu;

public class AuthChoiceAction extends MenuAction {
	private static final String TAG = AuthChoiceAction.class.getSimpleName();
	private String[] simpleOptions = new String[]{"1.POS"," 2.电话",};
	private String[] fullOptions = new String[]{"1.POS"," 2.电话"," 3.小额代授权",};
	private String[] options; 

	@Override
	public int onEnter(int choice) {
		int next_state = 4;
		if (1 <= choice && choice <= options.length) {
			appState.transData.setAuthMethod((byte) (choice -1));
			next_state = 3;
		}
		return next_state;
	}

	@Override
	public void onCreate() {
		boolean isFullMethod = termCfg.getBoolean(90);
		options = isFullMethod ? fullOptions : simpleOptions;
		super.showMenu(TAG, "请选择授权方式:", "", options);
	}

}
