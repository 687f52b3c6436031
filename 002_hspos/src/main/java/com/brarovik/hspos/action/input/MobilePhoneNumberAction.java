/*
 * Asks for an 11-character mobile number and stores it. Codes 26, 29 and 34 lower the minimum
 * length to 0, and onEnter returns 4 for any length other than 11.
 */
package com.brarovik.hspos.action.input;

public class MobilePhoneNumberAction extends EmptyInputAction {
	private static final String TAG = MobilePhoneNumberAction.class.getSimpleName();

	@Override
	public void onCreate() {
		int minLen = 11;
		if(appState.getTransCode() == 26 || appState.getTransCode() == 29 || appState.getTransCode() == 34){
			minLen = 0;
		}
		super.showInputPrompt(true, TAG, "请输入手机号码:", minLen, 11,
				16);
	}

	@Override
	public int onEnter(String result) {
		int stat = 3;
		if(result.length() != 11){
			stat = 4;
		} else {
			appState.transData.setMobileNo(result);
		}
		return stat;
	}

}
