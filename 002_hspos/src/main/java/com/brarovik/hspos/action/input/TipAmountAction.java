/*
 * Reads a tip and stores it unless it exceeds the original amount scaled by config entry 21 as a
 * percentage.
 */
package com.brarovik.hspos.action.input;

import com.brarovik.hspos.api.EnumTransErrCode;

public class TipAmountAction extends InputAction {
	private static final String TAG = TipAmountAction.class.getSimpleName();
	@Override
	public void onCreate() {
		super.showInputPrompt(true, TAG, "请输入小费金额:", 1, 999999999,
				784);
	}

	@Override
	public int onEnter(int intValue) {
		int stat = 3;
		// For example, an original amount of 10000 with entry 21 at 15 gives a limit of 1500.0, so
		// 1501 is rejected.
		if(appState.transData.getOrigAmount() * (termCfg.getInt(21) / 100.00D) < intValue){
			stat = 0;
			setUIDispData(EnumTransErrCode.TipOverLimit.getCode());
		} else {
			appState.transData.setTipAmount(intValue);
		}
		return stat;
	}
}
