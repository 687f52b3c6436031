/*
 * Reads a 2-character operator number and validates it by transaction code. Codes 135 and 136 set
 * the current operator, subject to a terminal lock. Code 214 accepts only a new number while fewer
 * than 20 operators exist, and 216 deletes the operator and reloads the list. Other codes require
 * an existing ordinary operator.
 */
package com.brarovik.hspos.action.input;

public class OperatorNumberAction extends InputAction {
	private static final String TAG = OperatorNumberAction.class.getSimpleName();

	@Override
	public void onCreate() {
		boolean needInput = true;

		// needInput is passed as lastActionAskInput; the prompt is still shown for codes 135 and
		// 136.
		if( appState.getTransCode() == 135 || appState.getTransCode() == 136) {
			needInput = false;
			if(appState.terminalLocked){
				setTransType("终端解锁");
			} else if(appState.getTransCode() == 136){
				// Code 136 on an unlocked terminal locks it and forgets the signed-in operator before
				// asking for an operator.
				business.lockTerminal(true);
				appState.setPin("");
			}
		}

		super.showInputPrompt(needInput, TAG, "请输入操作员号:", 2, 2,
				16);
	}

	@Override
	public int onEnter(String result) {
		int stat = 3;
		// Any operator type other than 1 counts as special and is treated as existing without a
		// lookup.
		boolean isSpecOper = 1 != appState.getOperatorType(result);
		boolean operatorExists = isSpecOper || appState.operatorExists(result);
		String msg = null;
		switch(appState.getTransCode()){
		case 135:
		case 136:
			if(isSpecOper){
				appState.operatorNo = result;
			} else if(operatorExists){
				// While the terminal is locked, only lockedOperatorNo is accepted; special
				// operators pass before this check.
				if(appState.terminalLocked && !result.equals(appState.lockedOperatorNo)){
					msg = "已锁定，不是原操作员";
				} else {
					appState.operatorNo = result;
				}
			} else {
				msg = "操作员不存在";
			}

			break;
		case 214:
			if(isSpecOper){
				msg = "操作员号不能是00或99";
			}else if(operatorExists){
				msg = "操作员已存在";
			}else if(appState.operators.size() >= 20){
				msg = "操作员已满";
			}else {
				appState.operatorNo = result;
			}
			break;
		case 216:
			if(isSpecOper){
				msg = "操作员号不能是00或99";
			} else if(!operatorExists) {
				msg = "操作员不存在";
			} else {
				appState.operatorDao.deleteOperator(result);
				appState.operators = appState.operatorDao.loadOperators(false);
			}
			break;
		default:
			if(isSpecOper){
				msg = "操作员号不能是00或99";
			} else if(!operatorExists){
				msg = "操作员不存在";
			}
			break;
		};
		
		if(msg != null){
			setUIDispData(msg);
			stat = 0;
		}
		
		return stat;
	}

}
