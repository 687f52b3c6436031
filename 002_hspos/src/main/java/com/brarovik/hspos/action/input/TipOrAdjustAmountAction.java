/*
 * Reads a tip under code 15, or an adjusted total under code 16. The result is set as the
 * transaction amount, then appState.refreshAmount runs.
 */
package com.brarovik.hspos.action.input;

import com.brarovik.hspos.api.EnumTransErrCode;

public class TipOrAdjustAmountAction extends InputAction {
	private static final String TAG = TipOrAdjustAmountAction.class.getSimpleName();

	@Override
	public void onCreate() {
		String info = "请输入小费:";
		if(appState.getTransCode() == 16){
			info = "请输入调整后金额:";
		}
		super.showInputPrompt(true, TAG, info, 1, 999999999,
				784);
	}

	@Override
	public int onEnter(int intValue) {
		int stat = 3;
		if(appState.getTransCode() == 15){
			if( appState.transData.getOrigAmount() * termCfg.getInt(21) / 100 < intValue) {
				stat = 0;
				setUIDispData(EnumTransErrCode.TipOverLimit.getCode());
				return stat;
			}
			appState.transData.setTipAmount(intValue);
			// A tip is stored separately and the amount becomes tip plus original: 500 on 10000
			// gives 10500. Other codes store the entry as it is.
			intValue += appState.transData.getOrigAmount();
		}
		appState.transData.setAmount(intValue);
		appState.refreshAmount();
		return stat;
	}

}
