/*
 * Beeps and shows the message for the current error code, or skips the screen for trans type 11 or
 * 85 when saveMode is nonzero. When cardState is 1 or 2, a second line asks to remove the card.
 * Enter, back and timeout all go through onCancel, which defers to the base prompt.
 */
package com.brarovik.hspos.action.display;

import com.brarovik.hspos.action.emv.PromptAction;

import android.os.Bundle;

import com.brarovik.hspos.api.EnumTransErrCode;

public class CardErrorAction extends PromptAction {
	private static final String logTag = CardErrorAction.class.getSimpleName();

	@Override
	public void onCreate() {
		if((appState.getTransType() == 11 || appState.getTransType() == 85) 
				&& appState.saveMode != 0) {
			skipAction();
		} else {
			beepError();
			
			String main = EnumTransErrCode.getMessage(appState.getErrorCode());
			String sub = "";
			if(appState.cardState == 1 || 
					appState.cardState == 2) {
				sub =  "请移卡";
			}
			
			// Limit consecutive failed transactions
			if(appState.getTransStatus() == 0) {
				// Only failures in transaction status 0 count. Once retryCount passes config int
				// 11 (limit 3: on the fourth failure), config int 4 is zeroed and the count
				// restarts at 0.
				if(++appState.retryCount > termCfg.getInt(11)) {
					termCfg.setInt(4, 0);
					appState.retryCount = 0;
				}
			}
			super.showPrompt(true, logTag, main, sub);
		}
	}

	@Override
	public int onEnter(Bundle args) {
		return onCancel();
	}

	@Override
	public int onCancel() {
		return super.onCancel();
	}

	@Override
	public int timerOccured() {
		return onCancel();
	}

	@Override
	public int onBack() {
		return onCancel();
	}

}
