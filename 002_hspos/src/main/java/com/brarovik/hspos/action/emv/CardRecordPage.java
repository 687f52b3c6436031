/*
 * Shows the offline transaction records stored on the card one at a time: Enter pages forward and
 * Backspace pages back, wrapping at both ends. onCreate fills the static buffer with up to 10
 * records of 45 bytes through EMVFunction. navigate keeps recordIndex within 1..recordCount and
 * calls parseRecord, which turns the current slot into eight display lines. When the transaction
 * number is not 137, a record is a fixed 14-byte head followed by fields laid out by the tag list
 * read from tag 0xDF4F; for 137, fixed offsets are used instead.
 */
package com.brarovik.hspos.action.emv;

import android.os.Bundle;

import com.brarovik.util.AmountFormatter;
import com.brarovik.util.FieldPadder;
import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.hspos.service.EMVFunction;

import java.io.UnsupportedEncodingException;

public class CardRecordPage extends PromptAction {
	private static final String TAG = CardRecordPage.class.getSimpleName();
	private String p1p2;
	private String beforeBalance;
	private String afterBalance;
	private String transTime;
	private String currencyCode;
	private String merchantName;
	private String atc;
	private String defaultLine;

	// 每条记录45字节，最多10条
	private static byte[] recordData = new byte[45 * 10];
	/**
	 * Number of records the card reported, capped at the buffer capacity of 10.
	 */
	private int recordCount;
	/**
	 * 1-based position of the record on screen; it is only meaningful while recordCount is above
	 * 0.
	 */
	private int recordIndex;
	
	@Override
	public void onCreate() {
		super.onCreate(true);
		// The reported count is clamped next so that (recordIndex - 1) * 45 never passes the end
		// of recordData; for example, a reported 12 becomes 10.
		recordCount = EMVFunction.emv_get_card_record(recordData,
				recordData.length);
		if (recordCount > recordData.length / 45)
			recordCount = recordData.length / 45;
		if (recordCount == 0) {// 没有脱机交易记录，显示提示
			error(EnumTransErrCode.NoTransInCard.getCode());
		} else {
			// navigate(0) draws record 1 without moving and sends the first prompt.
			recordIndex = 1;
			navigate(0);
		}

	}

	@Override
	public int onEnter(Bundle b) {
		// Returns 0 when the page moved and 4 when there is at most one record, so nothing
		// changed.
		return navigate(1) ? 0 : 4;
	}

	@Override
	public int onBackspace() {
		return navigate(-1) ? 0 : 4;
	}

	/**
	 * Moves by count records with wrap-around and then redraws; a count of 0 only redraws. With
	 * recordCount 3, index 3 plus 1 gives 4, which wraps to 1, and index 1 minus 1 gives 0, which
	 * wraps to 3.
	 */
	private boolean navigate(int count) {
		if (count != 0) {
			if (recordCount <= 1)
				return false;
			recordIndex += count;
			if (recordIndex < 1)
				recordIndex = recordCount;
			else if (recordCount < recordIndex)
				recordIndex = 1;
		}
		parseRecord();
		// Only onCreate passes 0, so the first screen goes through sendPrompt and later pages
		// update the prompt through setUiPrompt.
		if (count == 0)
			super.sendPrompt(
					TAG, new String[] { p1p2, beforeBalance, afterBalance, transTime, currencyCode, merchantName, atc, defaultLine });
		else
			super.setUiPrompt(TAG,
					p1p2, beforeBalance, afterBalance, transTime, currencyCode, merchantName, atc, defaultLine);
		return true;
	}

	private void parseRecord() {
		// Every display field starts as defaultLine, and only the values found in the record
		// replace it.
		p1p2 = beforeBalance = afterBalance = transTime = currencyCode = merchantName = atc = defaultLine;
		if (appState.getTransNo() != 137) {
			super.setTransType("圈存交易明细(" + recordIndex + "/" + recordCount + ")");
			// Byte offset of the current slot; for example, record 3 starts at 90.
			int pos = (recordIndex - 1) * 45;
			// 解析前一部分
			{
				// Bytes 0 and 1 of the slot are shown as two hex digits each, so 0x80 0x01 gives
				// "P1:80   P2:01".
				p1p2 = "P1:"
						+ FieldPadder.toHexString(new byte[] { recordData[pos] }, false)
						+ "   P2:"
						+ FieldPadder.toHexString(new byte[] { recordData[pos + 1] },
								false);

				// Bytes 2..7 are turned into a hex string that Long.parseLong reads as a decimal
				// number, so 00 00 00 01 23 45 becomes 12345 before formatAmount; a nibble above 9
				// makes parseLong throw.
				byte[] banlanceBeforeStore = new byte[6];
				System.arraycopy(recordData, pos + 2, banlanceBeforeStore, 0, 6);
				beforeBalance = "圈存前余额:"
						+ AmountFormatter.formatAmount(Long.parseLong(FieldPadder.toHexString(
								banlanceBeforeStore, false)));

				// Bytes 8..13, the balance after loading, are decoded the same way.
				byte[] banlanceAfterStore = new byte[6];
				System.arraycopy(recordData, pos + 8, banlanceAfterStore, 0, 6);
				afterBalance = "圈存后余额:"
						+ AmountFormatter.formatAmount(Long.parseLong(FieldPadder.toHexString(
								banlanceAfterStore, false)));
			}
			// 解析后一部分，按0xDF4F给出的标签格式
			{
				// The tagged fields start after the 14 fixed bytes; pos walks recordData while i
				// walks the tag list.
				pos += 14;
				byte[] tempHead = new byte[256];
				// The tag list describes the layout of the rest of the record; its length is
				// clamped to the 256-byte buffer.
				int length = EMVFunction.emv_get_tag_data(0xDF4F, tempHead,
						tempHead.length);
				if (length > tempHead.length)
					length = tempHead.length;
				int i = 0;
				byte[] tempDate = null;
				byte[] tempTime = null;
				byte[] tempSencondTime = null;
				byte[] tempCountryCode = null;
				byte[] tempMerchantName = null;
				byte[] tempAtc = null;
				
				// Each list entry is a tag followed by one length byte, so tag 0x9A takes two list
				// bytes and the two-byte tags take three. Each matched entry consumes fieldLen
				// record bytes. An unknown tag, a truncated entry or a field running past the end
				// of recordData stops the loop and keeps whatever was read so far.
				while (i < length) {
					if ((byte) (tempHead[i] & 0xFF) == (byte) 0x9A) {
						if (i + 1 >= length)
							break;
						int fieldLen = tempHead[i + 1] & 0xFF;
						if (pos + fieldLen > recordData.length)
							break;
						// Only a 3-byte 0x9A field is used: its first byte goes into tempDate
						// after a leading byte of 32, and its next two bytes go into tempTime.
						if (fieldLen == 0x03) {
							tempDate = new byte[2];
							tempDate[0] = 32;
							tempDate[1] = recordData[pos];
							tempTime = new byte[2];
							System.arraycopy(recordData, pos + 1, tempTime, 0,
									2);
						}
						// The field is skipped in recordData whatever its length, so the fields
						// after it stay aligned.
						pos += fieldLen;
						i += 2;
						continue;
					} else if (i + 2 < length
							&& (byte) (tempHead[i] & 0xFF) == (byte) 0x9F
							&& (byte) (tempHead[i + 1] & 0xFF) == (byte) 0x21) {
						int fieldLen = tempHead[i + 2] & 0xFF;
						if (pos + fieldLen > recordData.length)
							break;
						tempSencondTime = new byte[fieldLen];
						System.arraycopy(recordData, pos, tempSencondTime, 0,
								tempSencondTime.length);
						pos += tempSencondTime.length;
						i += 3;
						continue;
					} else if (i + 2 < length
							&& (byte) (tempHead[i] & 0xFF) == (byte) 0x9F
							&& (byte) (tempHead[i + 1] & 0xFF) == (byte) 0x1A) {
						int fieldLen = tempHead[i + 2] & 0xFF;
						if (pos + fieldLen > recordData.length)
							break;
						tempCountryCode = new byte[fieldLen];
						System.arraycopy(recordData, pos, tempCountryCode, 0,
								tempCountryCode.length);
						pos += tempCountryCode.length;
						i += 3;
						continue;
					} else if (i + 2 < length
							&& (byte) (tempHead[i] & 0xFF) == (byte) 0x9F
							&& (byte) (tempHead[i + 1] & 0xFF) == (byte) 0x4E) {
						int fieldLen = tempHead[i + 2] & 0xFF;
						if (pos + fieldLen > recordData.length)
							break;
						tempMerchantName = new byte[fieldLen];
						System.arraycopy(recordData, pos, tempMerchantName, 0,
								tempMerchantName.length);
						pos += tempMerchantName.length;
						i += 3;
						continue;
					} else if (i + 2 < length
							&& (byte) (tempHead[i] & 0xFF) == (byte) 0x9F
							&& (byte) (tempHead[i + 1] & 0xFF) == (byte) 0x36) {
						int fieldLen = tempHead[i + 2] & 0xFF;
						if (pos + fieldLen > recordData.length)
							break;
						tempAtc = new byte[fieldLen];
						System.arraycopy(recordData, pos, tempAtc, 0,
								tempAtc.length);
						pos += tempAtc.length;
						i += 3;
						continue;
					}
					break;
				}
				// 交易时间
				if (tempTime != null && tempSencondTime != null) {
					// Built only when both the 0x9A entry and the 0x9F21 entry were found;
					// otherwise transTime stays defaultLine.
					transTime = appState.formatDateTime("交易时间:",
							FieldPadder.toHexString(tempDate, false),
							FieldPadder.toHexString(tempTime, false),
							FieldPadder.toHexString(tempSencondTime, false));
				}
				// 终端国家代码
				if (tempCountryCode != null) {
					currencyCode = "终端国家代码:"
							+ FieldPadder.toHexString(tempCountryCode, false);
				}
				// 商户名称
				if (tempMerchantName != null) {
					try {
						// The bytes are decoded as GB2312 and trimmed; if the charset is
						// unavailable, merchantName keeps defaultLine.
						merchantName = "商户名称:"
								+ new String(tempMerchantName, "GB2312").trim();
					} catch (UnsupportedEncodingException e) {
					}
				}
				// ATC
				if (tempAtc != null) {
					atc = "ATC:" + FieldPadder.toHexString(tempAtc, false);
				}
			}

		} else {
			// Fixed slot layout: date byte at 0, time at 1-2, timeMs at 3-5, authorised amount at
			// 6-11, other amount at 12-17, terminal country code at 18-19, currency code at 20-21,
			// merchant name at 22-41, type byte at 42 and ATC at 43-44.
			byte[] dateTemp = new byte[2];
			dateTemp[0] = ' ';
			byte[] time = new byte[2];
			byte[] timeMs = new byte[3];
			byte[] authorityAmount = new byte[6];
			byte[] otherAmount = new byte[6];
			byte[] terminalCountryCode = new byte[2];
			byte[] transCurrencyCode = new byte[2];
			byte[] merchantName_tmp = new byte[20];
			byte transTypeByte;
			byte[] atc_tmp = new byte[2];

			super.setTransType("交易明细"
					+ " (" + recordIndex + "/" + recordCount + ")");
			int offset = (recordIndex - 1) * 45;

			System.arraycopy(recordData, offset, dateTemp, 1, 1);
			System.arraycopy(recordData, offset + 1, time, 0, 2);
			System.arraycopy(recordData, offset + 3, timeMs, 0, 3);
			System.arraycopy(recordData, offset + 6, authorityAmount, 0, 6);
			System.arraycopy(recordData, offset + 12, otherAmount, 0, 6);
			System.arraycopy(recordData, offset + 18, terminalCountryCode, 0, 2);
			System.arraycopy(recordData, offset + 20, transCurrencyCode, 0, 2);
			System.arraycopy(recordData, offset + 22, merchantName_tmp, 0, 20);
			transTypeByte = recordData[offset + 42];
			System.arraycopy(recordData, offset + 43, atc_tmp, 0, 2);

			// In this layout each display field holds the next line down, from the time line in
			// p1p2 to the ATC in defaultLine.
			p1p2 = appState.formatDateTime("交易时间:",
					FieldPadder.toHexString(dateTemp, false),
					FieldPadder.toHexString(time, false), FieldPadder.toHexString(timeMs, false));
			beforeBalance = "授权金额:"
					+ AmountFormatter.formatAmount(Long.parseLong(FieldPadder.toHexString(
							authorityAmount, false)));
			// The other amount goes through bcdToLong, not the hex-string parse used for the
			// authorised amount.
			afterBalance = "其他金额:"
					+ AmountFormatter.formatAmount(AmountFormatter.bcdToLong(otherAmount));
			transTime = "终端国家代码:"
					+ FieldPadder.toHexString(terminalCountryCode, false);
			currencyCode = "交易货币代码:"
					+ FieldPadder.toHexString(transCurrencyCode, false);
			try {
				merchantName = "商户名称:"
						+ new String(merchantName_tmp, "GB2312").trim();
			} catch (UnsupportedEncodingException e) {
			}
			String transTypeStr = "";
			// Type bytes 0x00, 0x31 and 0x60 get named labels. Any other byte is shown as its
			// signed decimal value, padded to width 2, so 0x90 shows as "-112".
			switch (transTypeByte) {
			case (byte) 0x00:
				transTypeStr = "商品/服务";
				break;
			case (byte) 0x31:
				transTypeStr = "余额查询";
				break;
			case (byte) 0x60:
				transTypeStr = "指定账户圈存";
				break;
			default:
				transTypeStr = FieldPadder.padLeft(
						Byte.toString(transTypeByte), 2);
				break;
			}
			atc = "交易类型:" + transTypeStr;
			defaultLine = "ATC:" + FieldPadder.toHexString(atc_tmp, false);
		}
	}
}
