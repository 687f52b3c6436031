/*
 * Shows every operator name in appState in one prompt, five names to a line; Enter returns 1.
 */
package com.brarovik.hspos.action.emv;

import android.os.Bundle;

import com.brarovik.hspos.db.Operator;

public class OperatorList extends PromptAction {
	private static final String TAG = OperatorList.class.getSimpleName();
	@Override
	public void onCreate() {
		super.setTransType("操作员列表");
		super.showPrompt(true, TAG, new String[]{buildOperatorList()});
	}

	@Override
	public int onEnter(Bundle b) {
		return 1;
	}

	// 每行5个操作员
	private String buildOperatorList() {
		StringBuilder sb = new StringBuilder();
		int size = appState.operators.size();
		for (int i=0; i<size; i++) {
			Operator operator = appState.operators.get(i);
			sb.append(operator.getName());
			// Names are separated by a full-width space, with a line break after every fifth name;
			// seven names give five on the first line and two on the second.
			sb.append(i % 5 == 4 ? "\n" : "　");
		}
		
		// Drops the separator after the last name; with no operators the string stays empty.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		
		return sb.toString();
	}
}
