/*
 * Prompts for a password of at least 4 characters whose use depends on the transaction code. For
 * 135 and 136 it goes to appState.checkOperatorPassword, and a non-null message rejects it with 0.
 * For 195 and 196 it is stored in the auth-code field of transData. Other codes accept it
 * unchecked.
 */
package com.brarovik.hspos.action.input;

public class OperatorPasswordAction extends InputAction {
	private static final String TAG = OperatorPasswordAction.class.getSimpleName();

	@Override
	public void onCreate() {
		String prompt = "";
		int maxLen = 8;

		switch(appState.getTransCode()){
		case 135:
		case 136:
			if(appState.terminalLocked) {
				setTransType("终端解锁");
			}
			prompt = "请输入操作员密码:";

			// The maximum length follows the operator type: 4 for type 1, 6 for type 130 and 8 for
			// any other type.
			switch(appState.getOperatorType(appState.operatorNo)){
			case 1:
				maxLen = 4;
				super.showInputPrompt(true, TAG, prompt, 4, maxLen, 2064);
				return;
			case 130:
				maxLen = 6;
				super.showInputPrompt(true, TAG, prompt, 4, maxLen, 2064);
				return;
			default:
				super.showInputPrompt(true, TAG, prompt, 4, maxLen, 2064);
				return;
			}
		case 195:
			prompt = "请输入维护人员传输密钥IC卡密码:";
			break;
		case 196:
			// Key card mode 0 only changes the prompt text; the length rules stay the same.
			if(appState.keyCardMode == 0) {
				prompt = "请输入密钥卡密码:";
			} else {
				prompt = "请输入维护人员传输密钥IC卡密码:";
			}
			break;
		default:
			break;
		}
		
		super.showInputPrompt(true, TAG, prompt, 4, maxLen,
				2064);
	}

	@Override
	public int onEnter(String result) {
		int stat = 3;
		String msg = null;
		switch(appState.getTransCode()){
		case 135:
		case 136:
			msg = appState.checkOperatorPassword(null, result);
			break;
		case 195:
		case 196:
			appState.transData.setAuthCode(result);
			break;
		default:
			break;
		}
		
		if(msg != null){
			setUIDispData(msg);
			stat = 0;
		}
		
		return stat;
	}
	
}
