/*
 * Offers a points type menu whose labels depend on the current trans code: sale labels for code 20
 * and cancel labels for code 21. onEnter stores the 1-based choice in both appState.pointType and
 * the transaction data.
 */
package com.brarovik.hspos.action.menu;

public class PointsChoiceAction extends MenuAction {
	private static final String TAG = PointsChoiceAction.class.getSimpleName();
	private String[] saleOptions = new String[]{"1.发卡行积分消费","2.联盟积分消费",};
	private String[] cancelOptions = new String[]{"1.发卡行积分撤销","2.联盟积分撤销",};
	private String[] options = null; 

	@Override
	public int onEnter(int choice) {
		int next_state = 4;
		// For any other trans code, options stays null, so the null check makes every choice
		// return 4 instead of throwing.
		if (options != null && 1 <= choice && choice <= options.length) {
			appState.pointType = (byte) choice;
			appState.transData.setPointType((byte) choice);
			next_state = 3;
		}
		return next_state;
	}

	@Override
	public void onCreate() {
		String title = ""; 
		options = null;
		if (appState.getTransCode() == 20) {
			title = "请选择积分消费类型:";
			options = saleOptions; 
		}
		if (appState.getTransCode() == 21) {
			title = "请选择积分撤销类型:";
			options = cancelOptions; 
		}
		super.showMenu(TAG, title, "", options);
	}

}
