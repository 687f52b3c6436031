/*
 * Lets the operator pick a card organization from a fixed menu. onEnter stores the label without
 * its "n." prefix, so choice 2 gives "VIS", and returns 3. An out-of-range choice returns 4.
 */
package com.brarovik.hspos.action.menu;

public class CardBrandAction extends MenuAction {
	private static final String TAG = CardBrandAction.class.getSimpleName();
	private String[] cardBrands = new String[] { "1.CUP", "2.VIS", "3.MCC", "4.MAE", "5.JCB", "6.DCC", "7.AMX" };

	@Override
	public int onEnter(int choice) {
		int next_state = 4;
		if (1 <= choice && choice <= cardBrands.length) {
			String card_brand = cardBrands[choice - 1];
			appState.transData.setCardOrg(card_brand.substring(2));
			next_state = 3;
		}
		return next_state;
	}

	@Override
	public void onCreate() {
		super.showMenu(TAG, "请选择国际公司代码:", "", cardBrands);
	}

}
