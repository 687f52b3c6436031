/*
 * Asks for an original voucher number unless transData already has one, and stores the number only
 * if it is positive.
 */
package com.brarovik.hspos.action.input;

public class OriginalVoucherNoAction extends InputAction {
	private static final String TAG = OriginalVoucherNoAction.class.getSimpleName();

	@Override
	public void onCreate() {
		if(appState.transData.hasOrigVoucherNo()){
			skipAction();
		} else {
			super.showInputPrompt(true, TAG, "请输入原凭证号:", 1, 6,
					16);
		}
	}

	@Override
	public int onEnter(int intValue) {
		int stat = 3;
		// A value of 0 or less returns 0 and shows 凭证号必须大于0.
		if(intValue > 0){
			appState.transData.setOrigVoucherNo(intValue);
		}else{
			stat = 0;
			setUIDispData("凭证号必须大于0");
		}
		
		return stat;
	}

}
