package com.brarovik.hspos.action.menu;

/**
 * Asks how the fee is paid, in one payment or in instalments, and stores the 0-based choice as the
 * fee pay mode. A valid choice returns 3 and any other returns 4.
 */
public class FeeMethodAction extends MenuAction {
	private static final String TAG = FeeMethodAction.class.getSimpleName();
	private String[] payOptions = new String[]{"1.一次性支付"," 2.分期支付",};

	@Override
	public int onEnter(int choice) {
		int next_state = 4;
		if (1 <= choice && choice <= payOptions.length) {
			appState.transData.setFeePayMode((byte) (choice -1));
			next_state = 3;
		}
		return next_state;
	}

	@Override
	public void onCreate() {
		super.showMenu(TAG,"请选择手续费支付方式:", "", payOptions);
	}

}
