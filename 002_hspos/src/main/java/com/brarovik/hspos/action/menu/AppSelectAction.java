/*
 * Shows the EMV candidate applications as a numbered menu and reports the pick to the EMV layer.
 * onCreate builds the labels from appState.candidateList. onEnter turns a 1-based choice into a
 * 0-based index and returns 3, or returns 4 when the choice is out of range.
 */
package com.brarovik.hspos.action.menu;

import com.brarovik.hspos.service.EMVFunction;

public class AppSelectAction extends MenuAction {
	private static final String TAG = AppSelectAction.class.getSimpleName();
	@Override
	public int onEnter(int choice) {
		int next_state = 4;
		if (1 <= choice && choice <= appState.candidateCount) {
			EMVFunction.emv_set_candidate_list_result(choice-1);
			next_state = 3;
		}
		return next_state;
	}

	@Override
	public void onCreate() {
		byte ids[] = appState.candidateList;
		final String options[] = new String[appState.candidateCount];
		int start = 0;
		byte len = 0;
		// each entry is a length byte followed by the application name
		for (int i = 0; i < appState.candidateCount;i++) {
			len = ids[start];
			// ++start steps past the length byte. For example, the bytes 3,'V','I','S' give "1.
			// VIS" and leave start at 4, the next entry's length byte.
			options[i] = String.valueOf(i + 1) + ". " + new String(ids, ++start, len);
			start += len;
		}
		super.showMenu(TAG, "请选择应用", "", options);
	}
	
}
