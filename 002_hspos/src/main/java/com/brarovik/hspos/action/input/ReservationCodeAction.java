/*
 * Asks for a six-character reservation code and stores it in transData without checking its
 * content.
 */
package com.brarovik.hspos.action.input;

public class ReservationCodeAction extends InputAction {
	private static final String TAG = ReservationCodeAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showInputPrompt(true, TAG, "请输入6位预约码:", 6, 6,
				16);
	}

	@Override
	public int onEnter(String result) {
		appState.transData.setReservationCode(result);
		return 3;
	}

}
