package com.brarovik.hspos.action.emv.online;

import android.os.Bundle;

import com.brarovik.util.ArrayUtil;
import com.brarovik.hspos.action.emv.PromptAction;
import com.brarovik.hspos.api.EnumTransErrCode;

/**
 * PIN entry on the pinpad (103030; PinpadService stores the PIN block in the record and answers
 * 301030 with 0, or -3 when no PIN was entered).
 */
public class PinEntryAction extends PromptAction {
	private static final String TAG = PinEntryAction.class.getSimpleName();

	// records of: trans code, secondary switch (PIN control list 400) that asks for the PIN
	private static final int[] PIN_SWITCHES = { 13, 32, 5, 33, 8, 34, 7, 35 };

	@Override
	public void onCreate() {
		int pos = ArrayUtil.findIndex(appState.getTransCode(), 2, PIN_SWITCHES);
		// No PIN when the control list turns it off for this type, or for a contactless card
		// within the no-PIN limit (setting 29).
		if ((pos >= 0 && !termCfg.isSecondarySwitchOn(PIN_SWITCHES[pos + 1]))
				|| ((appState.trans.getReadFrom() == 7 || appState.trans.getReadFrom() == -104)
						&& appState.trans.getAmount() <= termCfg.getInt(29))) {
			skipAction();
			return;
		}
		showPrompt(true, TAG, "请持卡人输入密码");
		sendRequestToController(103030, new Bundle());
	}

	@Override
	public int inputPINCompleted(int resultCode) {
		switch (resultCode) {
		case 0:
		case -3:
			return 3;
		case -65792:
			return 1;
		default:
			appState.setErrorCode(EnumTransErrCode.PinpadError.getCode());
			return 5;
		}
	}
}
