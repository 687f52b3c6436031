/*
 * Shows a confirm prompt, and onEnter empties the transaction details, failed transactions and
 * script results before a success toast.
 */
package com.brarovik.hspos.action.emv.online;

import android.os.Bundle;

import com.brarovik.hspos.action.emv.PromptAction;

/**
 * Clears the transaction log (flow 204) once the operator confirms.
 */
public class ClearTransLogAction extends PromptAction {
	private static final String TAG = ClearTransLogAction.class.getSimpleName();

	@Override
	public void onCreate() {
		showPrompt(true, TAG, "确认清除交易流水?", "确认请按确认键", "取消请按取消键");
	}

	@Override
	public int onEnter(Bundle data) {
		appState.clearTransDetail();
		appState.clearFailTrans();
		appState.clearScriptResult();
		showToast("清除交易流水成功");
		// 3 is the result the document's other actions return after a successful entry.
		return 3;
	}
}
