/*
 * Asks for the last six ID-card characters and stores them as the ID number. Codes 26 and 34 drop
 * the minimum length to 0.
 */
package com.brarovik.hspos.action.input;

public class IdCardSixDigitsAction extends EmptyInputAction {
	private static final String TAG = IdCardSixDigitsAction.class.getSimpleName();
	private static final int ID_CARD_NO_INPUT_LENGTH = 6;

	@Override
	public void onCreate() {
		int minLen = ID_CARD_NO_INPUT_LENGTH;
		if(appState.getTransCode() == 26 || appState.getTransCode() == 34){
			 minLen = 0;
		}
		super.showInputPrompt(true, TAG, "请输入身份证号后六位:", minLen, ID_CARD_NO_INPUT_LENGTH,
				112);
	}

	@Override
	public int onEnter(String result) {
		int stat = 3;
		// Any length other than 6 returns 4 and leaves the ID number unset.
		if(result.length() != ID_CARD_NO_INPUT_LENGTH){
			stat = 4;
		} else {
			appState.transData.setIdNo(result);
		}
		return stat;
	}

}
