/*
 * Finds the original transaction for a void or adjustment, checks that it may be processed, and
 * shows its details. On Enter it turns appState.trans into the new transaction. onCreate maps the
 * current transaction number to the types to search for, and findTrans loads the match into
 * appState.trans. A failed lookup or rule check goes to error; otherwise fillFields builds six
 * lines for showPrompt. onEnter relies on appState.trans still holding that record.
 */
package com.brarovik.hspos.action.emv;

import android.os.Bundle;

import com.brarovik.util.AmountFormatter;
import com.brarovik.util.FieldPadder;
import com.brarovik.hspos.api.EnumTransErrCode;

public class TransPreCheck extends PromptAction {
	private static final String TAG = TransPreCheck.class.getSimpleName();

	private String title;
	private String cardNo;
	private String amount;
	private String voucherNo;
	private String authNo;
	private String time;

	@Override
	public void onCreate() {
		int errCode = -1;

		// 按当前交易确定要查找的原交易类型
		int voidNo = -1;
		int adjustNo = -1;
		// A number without a case leaves both types at -1; for example, transaction 10 searches
		// types 1 and 9.
		switch (appState.getTransNo()) {
		case 8:
			voidNo = 7;
			break;
		case 10:
			voidNo = 1;
			adjustNo = 9;
			break;
		case 13:
			voidNo = 1;
			break;
		case 18:
			voidNo = 17;
			break;
		case 21:
			voidNo = 20;
			break;
		case 25:
			voidNo = 24;
			break;
		case 27:
			voidNo = 26;
			break;
		case 32:
			voidNo = 31;
			break;
		case 38:
			voidNo = 37;
		}

		if (!appState.transDb.findTrans(
				appState.trans.getOldTraceNo(),
				(byte) voidNo, (byte) adjustNo, appState.trans)) {
			errCode = EnumTransErrCode.TransNotFound.getCode();
		} else {
			// A type 1 original passes only when config 95 is true, config 21 is nonzero and the
			// card organisation is not CUP.
			if (appState.getTransNo() == 10) {
				if (appState.trans.getAdjustCount() > 0) {
					// 已调整过
					errCode = EnumTransErrCode.TransAdjusted.getCode();
				} else if (appState.trans.getTransType() == 1) {
					if (!termCfg.getBoolean(95)
							|| termCfg.getInt(21) == 0) {
						errCode = EnumTransErrCode.TipNotSupport.getCode();
					} else {
						if ("CUP".equals(appState.trans.getCardOrg())) {
							errCode = EnumTransErrCode.CupNoTip.getCode();
						} else {
							// The transaction number is switched to 15 or 16 according to the
							// original's type.
							appState.setTransNo(15);
						}
					}
				} else if (appState.trans.getTransType() == 9) {
					appState.setTransNo(16);
				}
			} else if (appState.getTransNo() == 13) {
				if (appState.trans.getAdjustCount() > 0) {
					// 已调整过
					errCode = EnumTransErrCode.TransAdjusted.getCode();
				}
			} else if (appState.getTransNo() == 21) {
				// Transaction 21 must hit a record of the bonus type chosen for the void (3530).
				if (appState.trans.getBonusType() != appState.pointType) {
					errCode = EnumTransErrCode.TransNotFound.getCode();
				}
			}
		}

		// errCode stays -1 only when the lookup and every rule check passed.
		if (errCode != -1) {
			super.error(errCode);
		} else {
			fillFields();
			super.showPrompt(true, TAG, new String[] { title, cardNo, amount, voucherNo, authNo, time });
		}
	}

	private void fillFields() {
		title = appState.trans.getTransName();
		if (appState.trans.getVoidFlag() == 1) {
			title += "(已撤销)";
		}
		if (!appState.isCardNoMasked()) {
			cardNo = "卡号: " + appState.trans.getCardNo();
		} else {
			cardNo = "卡号: " + AmountFormatter.maskCardNo(appState.trans.getCardNo());
		}
		amount = "金额: "
				+ AmountFormatter.formatAmount(appState.trans.getAmount());
		// The trace number is left-padded to six places.
		voucherNo = "凭证号:" + FieldPadder.padLeft(Integer.toString(appState.trans.getTraceNo()), 6);
		authNo = "授权号:" + appState.trans.getAuthCode();
		time = appState.getTimeLine("时间: ");
	}

	@Override
	public int onEnter(Bundle b) {
		appState.trans.setTransNo(appState.getTransNo());

		// Keeps the found amount as the original amount of the new transaction.
		appState.trans.setOrigAmount(appState.trans.getAmount());
		// Clears ICC data, response code and card sequence number so the original's values are not
		// carried into the new transaction.
		appState.trans.setIccData((byte[]) null);
		appState.trans.setResponseCode("");
		appState.trans.setCsn((byte) -1);

		// Any case other than transaction 16 with upload flag 0 moves the trace and reference
		// numbers into the old fields and draws a fresh trace number from the counter.
		if (appState.getTransNo() == 16
				&& appState.trans.getUploadFlag() == 0) {
			// 流水号保持不变
		} else {
			appState.trans.setOldTraceNo(appState.trans.getTraceNo());
			appState.trans.setTraceNo(appState.getTraceCounter().nextTraceNo());
			appState.trans.setOldRefNo(appState.trans.getRefNo());
		}

		appState.trans.setEntryMode((byte) 1);

		appState.trans.setPinMode((byte) 0x20);
		return 3;
	}
}
