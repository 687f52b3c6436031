/*
 * Asks for the original transaction date as four characters, month then day. It is stored only
 * when AmountFormatter.isValidMonthDay accepts it; otherwise the method returns 0 with 格式错误.
 */
package com.brarovik.hspos.action.input;

import com.brarovik.util.AmountFormatter;

public class OriginalTransDateAction extends InputAction {
	private static final String TAG = OriginalTransDateAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showInputPrompt(true, TAG, "请输入原交易日期(月月日日):", 4, 4,
				16);
	}

	@Override
	public int onEnter(String result) {
		int stat = 3;
		if(AmountFormatter.isValidMonthDay(result)){
			appState.transData.setOrigTransDate(result);
		}else{
			stat = 0;
			setUIDispData("格式错误");
		}
		
		return stat;
	}
}
