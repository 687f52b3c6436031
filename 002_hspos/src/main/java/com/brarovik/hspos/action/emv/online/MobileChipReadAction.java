package com.brarovik.hspos.action.emv.online;

import com.brarovik.hspos.action.emv.PromptAction;
import com.brarovik.hspos.api.EnumTransErrCode;

/**
 * Reads the mobile chip (UPCard, "手机芯片") of a phone held to the contactless reader in the
 * mobile types 46 to 54: request 105060, answer readUPCardCompleted (501030, 0 = read).
 */
public class MobileChipReadAction extends PromptAction {
	private static final String TAG = MobileChipReadAction.class.getSimpleName();

	@Override
	public void onCreate() {
		int code = appState.getTransCode();
		byte readFrom = appState.trans.getReadFrom();
		if (code < 46 || code > 54 || (readFrom != 7 && readFrom != -104)) {
			skipAction();
			return;
		}
		showPrompt(true, TAG, "正在读取手机芯片...", "请勿移开手机");
		sendRequestToController(105060);
	}

	@Override
	public int readUPCardCompleted(int resultCode) {
		closeContactlessCard(false);
		if (resultCode != 0) {
			appState.setErrorCode(EnumTransErrCode.ReadIcError.getCode());
			return 5;
		}
		return 3;
	}

	@Override
	public int onCancel() {
		closeContactlessCard(false);
		return 1;
	}
}
