/*
 * Looks up a stored transaction by the query voucher number and checks whether the current type
 * may act on it. On success it shows the record's details; otherwise it reports an error code. For
 * type 10 it may also switch the current type to 15 or 16, depending on the stored record. onEnter
 * then prepares the found record to become the new transaction, which is why it must run after
 * onCreate has filled appState.trans.
 */
package com.brarovik.hspos.action.display;

import com.brarovik.hspos.action.emv.PromptAction;

import android.os.Bundle;

import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.util.AmountFormatter;
import com.brarovik.util.FieldPadder;

public class TransConfirm extends PromptAction {
	private static final String TAG = TransConfirm.class.getSimpleName();

	private String header;
	private String cardLine;
	private String amountLine;
	private String certLine;
	private String authLine;
	private String timeLine;

	@Override
	public void onCreate() {
		int transType = -1;
		int origTransType = -1;
		// Maps the current type to the stored type to search for. For example, type 10 searches
		// with type 1 and original type 9. Unlisted types search with -1 for both.
		switch (this.appState.getTransType()) {
		case 8:
			transType = 7;
			break;
		case 10:
			transType = 1;
			origTransType = 9;
			break;
		case 13:
			transType = 1;
			break;
		case 18:
			transType = 17;
			break;
		case 21:
			transType = 20;
			break;
		case 25:
			transType = 24;
			break;
		case 27:
			transType = 26;
			break;
		case 32:
			transType = 31;
			break;
		case 38:
			transType = 37;
			break;
		default:
			break;
		}

		int errCode = -1;
		// On success findTrans fills appState.trans with the matching record, and every check
		// below reads that record.
		if (!this.appState.transDb.findTrans(this.appState.trans.getQueryVoucherNo(), (byte) transType,
				(byte) origTransType, this.appState.trans)) {
			errCode = EnumTransErrCode.TransNotFound.getCode();
		} else if (this.appState.getTransType() == 10) {
			if (this.appState.trans.getAdjustCount() > 0) {
				errCode = EnumTransErrCode.TransAdjusted.getCode();
			} else if (this.appState.trans.getTransType() == 1) {
				if (this.termCfg.getBoolean(95) && this.termCfg.getInt(21) != 0) {
					if ("CUP".equals(this.appState.trans.getCardOrg())) {
						// 电子小费暂不支持银联卡
						errCode = EnumTransErrCode.CupNoTip.getCode();
					} else {
						this.appState.setTransType(15);
					}
				} else {
					errCode = EnumTransErrCode.TipNotSupport.getCode();
				}
			} else if (this.appState.trans.getTransType() == 9) {
				this.appState.setTransType(16);
			}
		} else if (this.appState.getTransType() == 13) {
			// 检查是否修改过小费
			if (this.appState.trans.getAdjustCount() > 0)
				errCode = EnumTransErrCode.TransAdjusted.getCode();
		} else if (this.appState.getTransType() == 21) {
			// Type 21 only accepts a record of the bonus type chosen for the void. A mismatch is
			// reported as not found.
			if (this.appState.trans.getBonusType() != this.appState.pointType)
				errCode = EnumTransErrCode.TransNotFound.getCode();
		}

		// -1 means no check failed.
		if (errCode != -1) {
			error(errCode);
		} else {
			fillDisplayFields();
			super.showPrompt(true, TAG, new String[] { header, cardLine, amountLine,
					certLine, authLine, timeLine });
		}
	}

	/**
	 * Fill displayed fields for current transaction
	 */
	private void fillDisplayFields() {
		// A record with void flag 1 gets the voided marker appended to its name.
		this.header = this.appState.trans.getTransName();
		if (this.appState.trans.getVoidFlag() == 1)
			this.header = this.header + "(已撤销)";

		if (!this.appState.isMaskCardNo()) {
			cardLine = "卡号: " + this.appState.trans.getCardNo();
		} else {
			cardLine = "卡号: " + AmountFormatter.maskCardNo(this.appState.trans.getCardNo());
		}

		amountLine = "金额: " + AmountFormatter.formatAmount(this.appState.trans.getAmount());
		certLine = "凭证号:"
				+ FieldPadder.padLeft(Integer.toString(this.appState.trans.getVoucherNo()), 6);
		authLine = "授权号:" + this.appState.trans.getAuthCode();
		timeLine = this.appState.formatTime("时间: ");
	}

	@Override
	public int onEnter(Bundle data) {
		// Saves the found amount as origAmount and clears the ICC data, track 2 and card sequence
		// number under the current type.
		this.appState.trans.setTransType(this.appState.getTransType());
		this.appState.trans.setOrigAmount(this.appState.trans.getAmount());
		this.appState.trans.setIccData((byte[]) null);
		this.appState.trans.setTrack2Data("");
		this.appState.trans.setCsn((byte) -1);
		// The original batch, voucher and date are kept unchanged only for type 16 with
		// upload flag 0 (not yet uploaded).
		if (this.appState.getTransType() != 16
				|| this.appState.trans.getUploadTransFlag() != 0) {
			this.appState.trans.setOrigBatchNo(this.appState.getTotals().getBatchNo());
			this.appState.trans.setOrigVoucherNo(this.appState.trans.getVoucherNo());
			this.appState.trans.setOrigTransDate(this.appState.trans.getTransDate());
		}

		// Entry mode and PIN mode are reset to fixed values for the new transaction.
		this.appState.trans.setEntryMode((byte) 1);
		this.appState.trans.setPinMode((byte) 32);

		return 3;
	}
}
