/*
 * Shows the message for the current error code, sounds the error beep and leaves only light 3 on.
 * A card-removal line is added only when cardState is 1 or 2. Enter, back and the timer all lead
 * to onCancel, which turns the lights off before handing on to the parent.
 */
package com.brarovik.hspos.action.emv;

import android.os.Bundle;

import com.brarovik.hspos.api.EnumTransErrCode;

public class ErrorAction extends PromptAction {
	private static final String TAG = ErrorAction.class.getSimpleName();
	@Override
	public void onCreate() {
		// In trans states 11 and 85 with saveMode not 0, no error screen is shown.
		if ((this.appState.getTransState() == 11 || this.appState.getTransState() == 85)
				&& appState.saveMode != 0){
			skipAction();
		} else {
			//结束指示灯
			beepError();
			appState.led.turnOnOnly(3);
			
			String msg =  EnumTransErrCode.getMessage( appState.getErrorCode());
			
			String statusInfo = "请移卡";
			if (appState.cardState == 1 || appState.cardState == 2 ) {
				statusInfo ="请移卡";
			}else{
				statusInfo = "";
			}
			if( appState.getCardMode() == 0 ) { 
				// In card mode 0 each error raises retryCount. Once retryCount passes setting 11,
				// setting 4 is reset to 0 and the count starts again; with a limit of 3, the
				// fourth error does this.
				appState.retryCount ++;
				if( appState.retryCount > termCfg.getInt(11)) {
					termCfg.setInt(4, 0);
					appState.retryCount = 0;
				}
			}
			
			super.showPrompt(true, TAG, new String[]{msg,statusInfo}); 
		}
	}
	
	@Override
	public int onEnter(Bundle data) {
		return onCancel();
	}

	@Override
	public int onCancel() {
		//结束指示灯
		appState.led.turnOffAllLights();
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
