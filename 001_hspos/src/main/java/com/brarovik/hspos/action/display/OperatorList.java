/*
 * Lists the names of all operators held in appState in one prompt, five names per row.
 */
package com.brarovik.hspos.action.display;

import com.brarovik.hspos.action.emv.PromptAction;

import android.os.Bundle;

import com.brarovik.hspos.db.Operator;

public class OperatorList extends PromptAction {
	private static final String TAG = OperatorList.class.getSimpleName();

	@Override
	public void onCreate() {
		setTransType("操作员列表");
		String oprText = buildOperatorList();

		super.showPrompt(true, TAG, new String[] { oprText });
	}

	@Override
	public int onEnter(Bundle data) {
		return 1;
	}

	/**
	 * Build operator list for display
	 * 
	 * @return 操作员列表
	 */
	private String buildOperatorList() {
		StringBuilder builder = new StringBuilder();
		int size = this.appState.operators.size();

		for (int index = 0; index < size; index++) {
			Operator op = appState.operators.get(index);
			builder.append(op.getName());

			// Separators follow the list index. Index 4, 9, 14 and so on get a newline, and every
			// other name gets a full-width space. Seven names therefore give a row of five and a
			// row of two.
			if (index % 5 == 4) {
				builder.append("\n");
			} else {
				builder.append("　");
			}
		}

		// This drops the trailing separator, whichever kind it was. An empty operator list skips
		// this step and yields an empty string.
		if (builder.length() > 0)
			builder.deleteCharAt(builder.length() - 1);

		return builder.toString();
	}
}
