/*
 * Browses stored transactions. onCreate either looks up a single transaction by the search trace
 * number (code 143) or loads the first record and the count from transLog. currentIndex and
 * totalCount bound Enter, which moves to the next record, and Backspace, which moves to the
 * previous one; each loads into appState.transData and redraws via refreshDisplay. transLog is
 * closed on exit only for code 144.
 */
package com.brarovik.hspos.action.emv;

import android.os.Bundle;

import com.brarovik.util.AmountFormatter;
import com.brarovik.util.FieldPadder;
import com.brarovik.hspos.api.EnumTransErrCode;

/**
 * <p>
 * <b>TransDetailAction</b> - Action to show stored transactions one by one<br>
 * </p>
 */

public class TransDetailAction extends PromptAction {
	private static final String LOG_TAG = TransDetailAction.class
			.getSimpleName();

	private int currentIndex;
	private int totalCount;
	private String header;
	private String cardLine;
	private String amountLine;
	private String voucherLine;
	private String authLine;
	private String timeLine;

	@Override
	public void onCreate() {
		int error = 0;

		// An empty batch gives NoTransInTerminal before any lookup; any error goes to error() and
		// no prompt is shown.
		if (appState.getBatch().getTransCount() == 0)
			error = EnumTransErrCode.NoTransInTerminal
					.getCode();
		else {
			if (appState.getTransCode() == 143) {
				if (appState.transLog.findTrans(
						appState.transData.getSearchTraceNo(), (byte) -1,
						(byte) -1, appState.transData))
					totalCount = 1;
				else
					error = EnumTransErrCode.TransNotFound
							.getCode();
			} else {
				if (appState.transLog.loadFirst(
						appState.transData, true)) {
					totalCount = appState.transLog.getCount();
					currentIndex = 1;
				} else
					error = EnumTransErrCode.TransEmpty
							.getCode();
			}
		}

		if (error != 0)
			error(error);
		else {
			refreshDisplay();
			super.showPrompt(true, LOG_TAG, header, cardLine, amountLine,
					voucherLine, authLine, timeLine);
		}
	}

	@Override
	public int onEnter(Bundle data) {
		// Example with 3 records: at index 2, Enter loads the next one, moves to index 3 and
		// returns 0; at index 3 it returns 4 and nothing changes.
		if (currentIndex < totalCount) {
			currentIndex++;
			if (appState.transLog.loadNext(
					appState.transData)) {
				refreshDisplay();
				setUiPrompt(LOG_TAG, header, cardLine, amountLine,
						voucherLine, authLine, timeLine);
				return 0;
			}
		}

		return 4;
	}

	@Override
	public int onBackspace() {
		// Backspace stops at index 1 and returns 4 there.
		if (currentIndex > 1) {
			currentIndex--;
			if (appState.transLog.loadPrevious(
					appState.transData)) {
				refreshDisplay();
				setUiPrompt(LOG_TAG, header, cardLine, amountLine,
						voucherLine, authLine, timeLine);
				return 0;
			}
		}

		return 4;
	}

	@Override
	public int onCancel() {
		if (appState.getTransCode() == 144)
			appState.transLog.close();
		return super.onCancel();
	}

	@Override
	public int onBack() {
		if (appState.getTransCode() == 144)
			appState.transLog.close();
		return super.onCancel();
	}
	
	private void refreshDisplay() {
		// The page counter, such as (2/5), appears only for code 144.
		if (appState.getTransCode() == 144)
			setTransType("交易明细(" + currentIndex + "/" + totalCount + ")");
		header = appState.transData.getTransName();

		// A void mark replaces the adjusted and upload marks. For offline records, upload status
		// 0, 1 and 2 add not sent, sent and failed; any other value adds nothing.
		if (appState.transData.getVoidFlag() == 1)
			header += "(已撤销)";
		else {
			if (appState.transData.getAdjustCount() > 0)
				header += "(已调整)";
			if (appState.transData.getOfflineFlag() == 1) {
				switch (appState.transData
						.getUploadStatus()) {
				case 0:
					header += "(未上送)";
					break;
				case 1:
					header += "(已上送)";
					break;
				case 2:
					header += "(上送失败)";
					break;
				default:
					break;
				}
			}
		}

		// The number is masked through AmountFormatter only when isCardNoMasked is true.
		if (!appState.isCardNoMasked())
			cardLine = "卡号: " + appState.transData.getCardNo();
		else
			cardLine = "卡号: "
					+ AmountFormatter
							.maskCardNo(appState.transData.getCardNo());
		amountLine = "金额: "
				+ AmountFormatter.formatAmount(appState.transData
						.getAmount());
		// The trace number is left-padded to 6 characters by FieldPadder.
		voucherLine = "凭证号:"
				+ FieldPadder.padLeft(Integer.toString(appState.transData
						.getTraceNo()), 6);
		authLine = "授权号:"
				+ appState.transData.getAuthCode();
		timeLine = appState.formatTransTime("时间: ");
	}

}
