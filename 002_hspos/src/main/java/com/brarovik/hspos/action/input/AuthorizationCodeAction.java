/*
 * Collects an authorization code into transData. Code 9 under auth mode 2 skips the prompt. Code
 * 75 takes a preset from slot 19 if one exists, and otherwise asks for 6 to 20 characters.
 */
package com.brarovik.hspos.action.input;

import android.text.TextUtils;
import com.brarovik.util.FieldPadder;

public class AuthorizationCodeAction extends InputAction {
	private static final String TAG = AuthorizationCodeAction.class.getSimpleName();

	@Override
	public void onCreate() {
		int minLen = 1, maxLen = 6;
		if(appState.transData.getAuthMode() == 2 && appState.getTransCode() == 9){
			skipAction();
			return;
		}

		if(appState.getTransCode() == 75){
			// 已有预置授权码时直接使用
			if(!TextUtils.isEmpty(appState.presetInputs.get(19))){
				appState.transData.setAuthCode(appState.presetInputs.get(19));
				// Blanking slot 19 makes the preset single-use.
				appState.presetInputs.put(19, "");
				skipAction();
				return;
			}
			minLen = 6;
			maxLen = 20;
		}
		super.showInputPrompt(true, TAG, "请输入授权码:", minLen, maxLen, 112);
		
	}

	@Override
	public int onEnter(String result) {
		// Shorter entries, such as a 4-character code, are passed through FieldPadder.pad to
		// length 6.
		if(result.length() < 6){
			result = FieldPadder.pad(result, 6);
		}
		appState.transData.setAuthCode(result);
		return 3;
	}
	
}
