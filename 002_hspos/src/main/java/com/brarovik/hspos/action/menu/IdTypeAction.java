package com.brarovik.hspos.action.menu;

/**
 * Asks for the ID document type from a fixed list of seven. Unlike most other menus here, it
 * stores the 1-based choice itself. Choices 1 to 7 return 3 and any other returns 4.
 */
public class IdTypeAction extends MenuAction {
	private static final String TAG = IdTypeAction.class.getSimpleName();
	private String[] idTypes = new String[] { "1.身份证", " 2.军官证", " 3.护照", " 4.回乡证", " 5.台胞证", " 6.警官证", " 7.士兵证" };
	@Override
	public int onEnter(int choice) {
		int next_state = 4;
		if (1 <= choice && choice <= idTypes.length) {
			appState.transData.setIdType((byte) choice);
			next_state = 3;
		}
		return next_state;
	}

	@Override
	public void onCreate() {
		super.showMenu(TAG, "请选择证件类型:", "", idTypes);
	}

}
