package com.brarovik.hspos.action.emv;

import android.os.Bundle;

/**
 * <p>
 * <b>PrintDetailConfirmAction</b> -Action for user confirmation for printing
 * transaction details.Shows longer receipt. This is not an option on all
 * terminals<br>
 * </p>
 */

public class PrintDetailConfirmAction extends PromptAction {
	private static final String LOG_TAG = PrintDetailConfirmAction.class
			.getSimpleName();

	@Override
	public void onCreate() {
		// Without terminal option 44 the prompt is skipped and the detail flag is left as it is.
		if (!termCfg.isEnabled(44)) {
			skipAction();
			return;
		}

		super.showPrompt(true, LOG_TAG, "是否打印交易明细？");
	}

	@Override
	public int onEnter(Bundle data) {
		appState.transData.setPrintDetail(true);
		return 3;
	}

	@Override
	public int onCancel() {
		appState.transData.setPrintDetail(false);
		return 3;
	}

	/**
	 * A timeout counts as declining, so no detail is printed.
	 */
	@Override
	public int timerOccured() {
		appState.transData.setPrintDetail(false);
		return 3;
	}

	@Override
	public int onBack() {
		return 4;
	}
}
