/*
 * Confirms a new four-digit operator password against the one held in appState.tempPassword, then
 * adds the operator (code 214) or changes its password (code 212) and reloads the operator list.
 */
package com.brarovik.hspos.action.input;

import com.brarovik.hspos.db.Operator;

public class OperatorNewPasswordAgainAction extends InputAction {
	private static final String TAG = OperatorNewPasswordAgainAction.class.getSimpleName();

	@Override
	public void onCreate() {
		// Compared with appState.tempPassword, which must be set by an earlier step.
		super.showInputPrompt(true, TAG, "请再一次输入4位操作员新密码:", 4, 4,
				2064);
	}

	@Override
	public int onEnter(String result) {
		int stat = 3;
		if(!result.equals(appState.tempPassword)){
			// A mismatch returns 2 with a message, and nothing is saved.
			stat = 2;
			setUIDispData("两次密码输入不一致");
		}else{
			Operator op = new Operator(appState.operatorNo, appState.tempPassword);
			if(appState.transData.getTransCode() == 214){
				appState.operatorDao.addOperator(op);
			} else if(appState.transData.getTransCode() == 212) {
				appState.operatorDao.updateOperator(op);
			}
			// Reloaded after the write so that appState.operators matches the table.
			appState.operators = appState.operatorDao.loadOperators(false);
		}
		return stat;
	}
	
}
