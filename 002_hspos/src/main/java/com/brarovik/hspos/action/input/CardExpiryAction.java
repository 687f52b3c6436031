/*
 * Asks for a card expiry only under entry mode 1, which CardSwipeAction.onEnter sets for a keyed
 * card number. The expiry is stored once AmountFormatter.isValidExpiry accepts it.
 */
package com.brarovik.hspos.action.input;

import com.brarovik.util.AmountFormatter;

public class CardExpiryAction extends EmptyInputAction {
	private static final String TAG = CardExpiryAction.class.getSimpleName();

	@Override
	public void onCreate() {
		boolean needInput = true;

		if(appState.transData.getEntryMode() != 1) {
			needInput = false;
		} 

		if (!needInput) {
			skipAction();
		} else {
			// A minimum of 0 lets an empty entry through: EmptyInputAction accepts it before
			// isValidExpiry.
			super.showInputPrompt(true, TAG, "请输入卡有效期（年年月月）:", 0, 4,
					16);
		}
	}

	@Override
	public int onEnter(String result) {
		int stat = 3;
		if(AmountFormatter.isValidExpiry(result)){
			appState.transData.setExpiryDate(result);

		}else{
			// A rejected expiry returns 0 with the error text, like the other rejections in this
			// package.
			stat = 0;
			setUIDispData("位数不足4位，或格式错误. 请重输");
		}
		
		return stat;
	}
}
