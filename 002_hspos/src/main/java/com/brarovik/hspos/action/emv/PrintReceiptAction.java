/*
 * Handles a partially approved amount and runs only when one exists and partial approval is
 * enabled. Enter accepts it; Cancel prints a receipt and then turns the transaction into code 13,
 * which refers to the original batch, trace and reference numbers. reprintPending selects what
 * Enter, Cancel and the timer do: after each printed copy, printCompleted either offers another
 * copy on a 4 timer or saves. Enter or that timer then resumes printing under a 60 idle timer.
 */
package com.brarovik.hspos.action.emv;

import android.os.Bundle;

/**
 * <p>
 * <b>PrintReceiptAction</b> - Action for receipt and support for reprint
 * Partial redemption transaction supported as part of reprint<br>
 * </p>
 */

public class PrintReceiptAction extends PromptAction {
	private static final String LOG_TAG = PrintReceiptAction.class
			.getSimpleName();
	private boolean reprintPending;
	String line1;
	String line2;
	String line3;

	@Override
	public void onCreate() {
		if (appState.transData.getPartialAmount() <= 0 || !appState.isPartialApprovalEnabled()) {
			skipAction();
			return;
		}

		reprintPending = false;
		setTransType("请确认");
		line1 = "部分承兑交易";
		line2 = " ";
		line3 = "接受Y  取消N";
		
		super.showPrompt(false, LOG_TAG, this.line1,
				this.line2, this.line3);
	}

	@Override
	public int onEnter(Bundle data) {
		int ev = 3;
		if (reprintPending) {
			ev = 4;
			startIdleTimer();
			continuePrintReceipt();
		}
		return ev;
	}

	@Override
	public int onCancel() {
		int ev = 0;
		if (!reprintPending) {
			line3 = "正在打印， 请稍候";
			setUiPrompt(LOG_TAG, this.line1, this.line2, this.line3);
			// Reset so that printCompleted counts copies from zero.
			appState.receiptCopy = 0; 
			printReceipt();
		} else {
			ev = saveTransaction();
		}
		return ev;
	}

	@Override
	public int onBack() {
		return 4;
	}

	/**
	 * The original batch, trace and reference numbers are copied from the current transaction.
	 * Then the read source becomes 1, the PIN mode 32, the ICC data is cleared, and 2 is returned.
	 */
	private int saveTransaction() {
		appState.setTransCode(13);
		appState.transData.setTransCode(13);
		appState.transData.setIccData((byte[]) null);
		appState.transData.setOrigBatchNo(appState.getBatch().getBatchNo());
		appState.transData.setOrigTraceNo(appState.transData.getTraceNo());
		appState.transData.setOrigRefNo(appState.transData.getRefNo());
		appState.transData.setReadFrom((byte) 1);
		appState.transData.setPinMode((byte) 32);
		return 2;
	}

	@Override
	public int printCompleted(int status, int printCount) {
		int ev = 0;
		// Example: with parameter 6 at 2 and receiptCopy at 0, another copy is offered;
		// otherwise the transaction is saved.
		if (termCfg.getIntParam(6) > appState.receiptCopy + 1) {
			line3 = "是否继续打印";
			setUiPrompt(LOG_TAG, this.line1, this.line2, this.line3);
			startReprintTimer(4);
		} else
			ev = saveTransaction();

		return ev;
	}

	/**
	 * The reprint timer sets reprintPending and the idle timer clears it, so the pending state
	 * always matches the timer that is running.
	 */
	private void startReprintTimer(int tmout) {
		reprintPending = true;
		startTimer(tmout);
	}

	private void startIdleTimer() {
		reprintPending = false;
		startTimer(60);
	}

	@Override
	public int timerOccured() {
		// A timeout while the reprint question is open continues printing as Enter would; any
		// other timeout returns 4 and changes nothing.
		if (reprintPending) {
			startIdleTimer();
			continuePrintReceipt();
		}
		return 4;
	}
}
