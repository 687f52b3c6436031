/*
 * Asks whether to lock the terminal. Choosing 1 records the current operator as the locking
 * operator and sets terminalLocked. Every path returns 3, including an invalid choice, so this
 * menu never prompts again.
 */
package com.brarovik.hspos.action.menu;

public class LockChoiceAction extends MenuAction {
	private static final String TAG = LockChoiceAction.class.getSimpleName();
	private String[] options = new String[]{"1.锁定","2.不锁定",};

	@Override
	public int onEnter(int choice) {
		int next_state = 3;
		if (1 <= choice && choice <= options.length) {
			switch (choice) {
				case 1:{//1.锁定
					appState.lockedOperatorNo = appState.getOperator();
					appState.terminalLocked = true;
					next_state = 3;
				}
				break;
				case 2:
				default:
					next_state = 3;
			}
		}
		return next_state;
	}

	@Override
	public void onCreate() {
		super.showMenu(TAG, "请选择是否锁定终端:", "",options);
	}

}
