/*
 * Shows a terminal authorization code on a timed screen, or skips the step. The screen appears
 * only when termCfg boolean 52 is set, the terminal is online, the pay method is not 35, and the
 * case is not pay method 1 with auth mode 1. Both the timer, set from termCfg int 20, and confirm
 * return 3; back returns 4. On confirm, the transaction is saved again when its record index is 0
 * or more.
 */
package com.brarovik.hspos.action.trans;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.hspos.action.Action;
import com.brarovik.util.HexUtils;

public class TermAuthAction extends Action {
	private static final String TAG = TermAuthAction.class.getSimpleName();

	@Override
	public int onEnter(Bundle bundle) {
		if (appState.transData.getRecordIndex() >= 0) {
			appState.transDb.saveTrans(appState.transData);
		}
		return 3;
	}

	@Override
	public void onCreate() {
		if (termCfg.getBoolean(52)
			&& appState.isOnline()
			&& appState.transData.getPayMethod() != 35
			&& !(appState.transData.getPayMethod()==1 && appState.transData.getAuthMode()==1)) {
			setTimer(termCfg.getInt(20));
			sendRequestToController(102010, 5, -1, "sTitle",getTitle(),"sTag",TAG, "sValue",buildAuthCode());
		} else {
			skipAction();
		}
	}

	@Override
	public int timerOccured() {
		return 3;
	}

	@Override
	public int onBack() {
		return 4;
	}

	/**
	 * Mode 1 packs batch and trace, e.g. batch 1, trace 23 gives "0000010000230000". Other modes
	 * pack the auth prefix ("0000" when empty) followed by the terminal id and "0000".
	 */
	public String buildAuthCode() {
		String authPlain="";
		byte[] authTmp = new byte[8];
		byte[] authcode = new byte[4];
		if(appState.transData.getAuthMode() == 1) {
			authPlain = String.format("%06d%06d0000", appState.transData.getBatchNo(),appState.transData.getTraceNo());
		}else
		{
			String prefix = TextUtils.isEmpty(appState.transData.getAuthPrefix())?"0000":appState.transData.getAuthPrefix();
			String tid = appState.transData.getTerminalId();
			authPlain = String.format("%s%s0000", prefix,tid);
		}

		// 16 digits are packed into the 8 BCD bytes. With a 4-character prefix and an 8-character
		// terminal id, the non-mode-1 string is exactly 16 characters long.
		HexUtils.packBcd(authPlain.getBytes(), 0, authTmp, 0, authTmp.length * 2, 0);

		Log.v(TAG,authPlain);
		Log.v(TAG,HexUtils.toHexString(authTmp));
		// fold the 8 bytes into 4 by XOR
		for (int i = 0; i < authcode.length;i++) {
			authcode[i] = (byte)(authTmp[i] ^ authTmp[i+4]);
		}
		String termAuthCode = HexUtils.toHexStringRange(authcode, 0, authcode.length);
		Log.v(TAG, String.format("len:%d,%s", termAuthCode.length(),termAuthCode));

		return termAuthCode;

	}

}
