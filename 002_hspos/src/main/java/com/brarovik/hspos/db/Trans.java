/*
 * Holds one transaction as a single mutable object. The stored columns are fields inherited from
 * Transaction, and most methods here are further names that read or write those same fields, so a
 * value set under one name shows up under every other name for that field. The private fields
 * carry the state of the run in progress: reply and chip data, reversal, script and download
 * progress, and second-card data. init stamps a fresh run from PosApplication, while reset and
 * copyFrom overwrite every instance field by reflection.
 */
package com.brarovik.hspos.db;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.brarovik.hspos.bank.BankNames;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.emv.TransTypeInfo;
import com.brarovik.hspos.emv.TransactionTypes;
import com.brarovik.util.FieldPadder;

/**
 * The live transaction record: the trans_detail columns (Transaction, read and written by
 * TransDetailDao), the other names callers use for them, and the state of the transaction in
 * progress. The stores keep it across a restart.
 */
public class Trans extends Transaction implements TransRecord {
	/**
	 * This is static, so copyFrom skips it along with any other class-level field.
	 */
	private static final long serialVersionUID = 1L;

	// Other names callers use for the same columns
	public int getRecordId() { return id; }
	/**
	 * getTraceNo, getVoucherNo and getSavedTrace all return trace. setTraceNo and
	 * setSequenceNumber change what all three return, and init overwrites it.
	 */
	public int getTraceNo() { return trace; }
	public int getVoucherNo() { return trace; }
	public int getTransCode() { return transType; }
	public void setTransCode(int transType) { this.transType = transType; }
	public String getYear() { return transYear; }
	public String getDate() { return transDate; }
	public String getTime() { return transTime; }
	public void setTime(String transTime) { this.transTime = transTime; }
	public int getBatchNo() { return batchNumber; }
	public String getTerminalId() { return tid; }
	public String getTerminalNo() { return tid; }
	public String getMerchantId() { return mid; }
	public String getMerchantNo() { return mid; }
	/**
	 * getCardNo, getCardNum and getCardNumber read pan, and setCardNum and setCardNo write it.
	 * clearCardData empties it.
	 */
	public String getCardNo() { return pan; }
	public String getCardNum() { return pan; }
	public String getSecondPan() { return panIn; }
	public String getExpiryDate() { return expiry; }
	public void setExpiryDate(String expiry) { this.expiry = expiry; }
	/**
	 * entryMode also answers to getPanSource and is written by setCardReadMode and setPayWay.
	 * isEmvTrans decides between contact and contactless from it.
	 */
	public byte getReadFrom() { return entryMode; }
	public void setReadFrom(byte entryMode) { this.entryMode = entryMode; }
	public void setPinFlag(byte pinMode) { this.pinMode = pinMode; }
	public String getTrack2() { return track2Data; }
	public String getCardholderName() { return cardHolderName; }
	public String getCardOrg() { return cardOrganization; }
	/**
	 * The tip is a separate field, tipAmount, read through getExtraAmount and getFeeAmount. It
	 * does not add into transAmount here.
	 */
	public int getAmount() { return transAmount; }
	public void setAmount(int transAmount) { this.transAmount = transAmount; }
	public int getExtraAmount() { return tipAmount; }
	public int getInstallmentPeriods() { return installment; }
	public String getProductCode() { return goodsCode; }
	public void setOperatorCode(String authCode) { this.authCode = authCode; }
	public String getAcquirerId() { return acquirerCode; }
	public byte getAuthMode() { return authType; }
	public byte getAuthMethod() { return authType; }
	/**
	 * oldTrace has five getters (getOldTraceNo, getOrigTraceNo, getOrigVoucherNo,
	 * getSearchTraceNo, getQueryVoucherNo). It also has five setters (setOrigTraceNo,
	 * setOriginalTrace, setOriginTraceNo, setOldTraceNo, setOrigVoucherNo), so any of them changes
	 * what all five getters return.
	 */
	public int getOldTraceNo() { return oldTrace; }
	public int getOrigTraceNo() { return oldTrace; }
	public void setOrigTraceNo(int oldTrace) { this.oldTrace = oldTrace; }
	public int getOrigBatchNo() { return oldBatch; }
	public void setOrigBatchNo(int oldBatch) { this.oldBatch = oldBatch; }
	public String getOrigDate() { return oldTransDate; }
	public void setOrigTransDate(String oldTransDate) { this.oldTransDate = oldTransDate; }
	public String getOrigAuthCode() { return oldAuthCode; }
	public String getOrigTerminalId() { return oldTID; }
	/**
	 * adjustFlag is a byte, read both here and as getFollowUpStatus.
	 */
	public byte getAdjustCount() { return adjustFlag; }
	public byte getUploadFlag() { return uploadTransFlag; }
	/**
	 * This is the uploadTransTimes column. recoverUpload increments it after an interrupted send,
	 * and FailTransDao.updateRetryCount writes the same column in fail_trans.
	 */
	public byte getUploadRetryCount() { return uploadTransTimes; }
	public String getPhoneNumber() { return mobileNumber; }
	public String getCertNo() { return IDNumber; }
	public String getCvn2() { return cvn; }
	public String getOrderNo() { return orderNumber; }
	public String getAppPreferredName() { return appName; }
	public String getTransferInCardNo() { return panIn; }
	public byte getPanSource() { return entryMode; }
	public void setCardReadMode(byte entryMode) { this.entryMode = entryMode; }
	/**
	 * csn is a byte. clearCardData sets it to -1, which getCardSequenceNo, getPanSeqNo and
	 * getCardSeqNo then return.
	 */
	public byte getCardSequenceNo() { return csn; }
	public byte getPanSeqNo() { return csn; }
	public void setTrack2(String track2Data) { this.track2Data = track2Data; }
	public void setTrack3(String track3Data) { this.track3Data = track3Data; }
	public void setCardNum(String pan) { this.pan = pan; }
	/**
	 * balance is shared with getRechargeableAmount and getMaxLoadAmount below, so one stored value
	 * reads as a balance or as a load limit depending on the caller.
	 */
	public long getBalanceAmount() { return balance; }
	/** The tip (小费) of the transaction. */
	public int getFeeAmount() { return tipAmount; }
	public int getInstallmentCount() { return installment; }
	public int getFirstInstallmentAmount() { return firstTermAmount; }
	public int getFirstFee() { return firstTermFee; }
	public int getPeriodFee() { return perTermFee; }
	public byte getFeePayMode() { return feePayType; }
	public int getPointsRedeemed() { return bonus; }
	public String getPhoneNo() { return mobileNumber; }
	public String getProductId() { return productIdentity; }
	/**
	 * rrn is also read by getRefNo and written by setReferenceNo.
	 */
	public String getReferenceNo() { return rrn; }
	public String getRemark1() { return hostText1; }
	public String getRemark2() { return hostText2; }
	public String getRemark3() { return hostText3; }
	public String getOperatorNo() { return oper; }
	public int getSavedTrace() { return trace; }
	public String getSavedTransDate() { return transDate; }
	public int getOrigVoucherNo() { return oldTrace; }
	public void setOriginalTrace(int oldTrace) { this.oldTrace = oldTrace; }
	public int getOldBatchNo() { return oldBatch; }
	/**
	 * oldRrn is read by getOldReferenceNo, getOrigReferenceNo, getOrigRrn and getOldRRN. It is
	 * written by setOrigRefNo, setOldRefNo and setOrigReferenceNo.
	 */
	public String getOldReferenceNo() { return oldRrn; }
	public String getOrigReferenceNo() { return oldRrn; }
	public String getOldTerminalId() { return oldTID; }
	public byte getFollowUpStatus() { return adjustFlag; }
	public byte getCardSeqNo() { return csn; }
	public String getAcquirerInstId() { return acquirerID; }
	public String getAuthInstitution() { return authBankCode; }
	public int getCertType() { return IDType; }
	public byte getFeeMode() { return feePayType; }
	public int getFeePerPeriodAmount() { return perTermFee; }
	public int getFeeTotalAmount() { return fee; }
	public int getFirstPaymentAmount() { return firstTermAmount; }
	public String getIssuerInstId() { return issuerID; }
	public String getIssuerCode() { return issuerID; }
	public String getOrigRrn() { return oldRrn; }
	public String getOldRRN() { return oldRrn; }
	public String getOldTid() { return oldTID; }
	public int getPointsUsed() { return bonus; }
	public String getRemarkPart1() { return hostText1; }
	public String getRemarkPart2() { return hostText2; }
	public String getRemarkPart3() { return hostText3; }
	public String getSmsCode() { return rsvNumber; }
	public String getTrack3() { return track3Data; }
	public String getCardNumber() { return pan; }
	public int getIdType() { return IDType; }
	public String getIdNumber() { return IDNumber; }
	public String getRefNo() { return rrn; }
	public int getSearchTraceNo() { return oldTrace; }
	public int getQueryVoucherNo() { return oldTrace; }
	public byte getUploadStatus() { return uploadTransFlag; }
	/**
	 * Promotion and notification share signMobile, so setting either phone overwrites the other.
	 */
	public String getPromotionPhone() { return signMobile; }
	public String getNotifyPhone() { return signMobile; }
	public String getMonthDay() { return transDate; }
	public void setAcquirerBankId(String acquirerID) { this.acquirerID = acquirerID; }
	/**
	 * setIssuerMessage fills hostText1, setCenterMessage hostText2 and setAcquirerMessage
	 * hostText3. They are read back as getRemark1 to getRemark3 or getRemarkPart1 to
	 * getRemarkPart3.
	 */
	public void setAcquirerMessage(String hostText3) { this.hostText3 = hostText3; }
	public void setCenterMessage(String hostText2) { this.hostText2 = hostText2; }
	public void setIssuerMessage(String hostText1) { this.hostText1 = hostText1; }
	public void setBatchNo(int batchNumber) { this.batchNumber = batchNumber; }
	public void setCardOrgCode(String cardOrganization) { this.cardOrganization = cardOrganization; }
	public void setCardOrg(String cardOrganization) { this.cardOrganization = cardOrganization; }
	/**
	 * setDate and setMonthDay both write transDate, which getDate, getMonthDay and
	 * getSavedTransDate read. init also sets it from the clock.
	 */
	public void setDate(String transDate) { this.transDate = transDate; }
	public void setMonthDay(String transDate) { this.transDate = transDate; }
	public void setYear(String transYear) { this.transYear = transYear; }
	public void setInstallmentCurrency(String currencyCode) { this.currencyCode = currencyCode; }
	public void setInstallmentFee(int fee) { this.fee = fee; }
	public void setInstallmentFirstAmount(int firstTermAmount) { this.firstTermAmount = firstTermAmount; }
	public void setInstallmentFirstFee(int firstTermFee) { this.firstTermFee = firstTermFee; }
	public void setInstallmentPeriodFee(int perTermFee) { this.perTermFee = perTermFee; }
	public void setInstallmentCount(int installment) { this.installment = installment; }
	public void setIssuerBankId(String issuerID) { this.issuerID = issuerID; }
	/**
	 * These overwrite the mid and tid that init took from the terminal parameters. A later init
	 * call overwrites them again.
	 */
	public void setMerchantId(String mid) { this.mid = mid; }
	public void setTerminalId(String tid) { this.tid = tid; }
	public void setOrigAuthCode(String oldAuthCode) { this.oldAuthCode = oldAuthCode; }
	public void setOriginDate(String oldTransDate) { this.oldTransDate = oldTransDate; }
	public void setOriginTraceNo(int oldTrace) { this.oldTrace = oldTrace; }
	public void setOldTraceNo(int oldTrace) { this.oldTrace = oldTrace; }
	public void setOrigVoucherNo(int oldTrace) { this.oldTrace = oldTrace; }
	public void setPointsPayAmount(int selfPayAmount) { this.selfPayAmount = selfPayAmount; }
	public void setRedeemedPoints(int bonus) { this.bonus = bonus; }
	/**
	 * Both setters write uploadTransFlag. FailTransDao.setUploadStatus writes the same column in
	 * fail_trans.
	 */
	public void setUploadStatus(byte uploadTransFlag) { this.uploadTransFlag = uploadTransFlag; }
	public void setUploadFlag(byte uploadTransFlag) { this.uploadTransFlag = uploadTransFlag; }
	public void setSequenceNumber(int trace) { this.trace = trace; }
	public void setTraceNo(int trace) { this.trace = trace; }
	/**
	 * setTransNo, setTransCode and setIsoCode all write transType. getTypeInfo looks that field
	 * up, so changing it changes getTransName and hasFlag too.
	 */
	public void setTransNo(int transType) { this.transType = transType; }
	public void setPayWay(byte entryMode) { this.entryMode = entryMode; }
	public void setAuthMethod(byte authType) { this.authType = authType; }
	public void setFeePayMode(byte feePayType) { this.feePayType = feePayType; }
	public void setIdType(int IDType) { this.IDType = IDType; }
	public void setPointType(byte bonusType) { this.bonusType = bonusType; }
	public void setOrderNo(String orderNumber) { this.orderNumber = orderNumber; }
	public void setOrigRefNo(String oldRrn) { this.oldRrn = oldRrn; }
	public void setOldRefNo(String oldRrn) { this.oldRrn = oldRrn; }
	public void setOrigReferenceNo(String oldRrn) { this.oldRrn = oldRrn; }
	public void setReferenceNo(String rrn) { this.rrn = rrn; }
	public void setOrigTerminalNo(String oldTID) { this.oldTID = oldTID; }
	public void setSecondPan(String panIn) { this.panIn = panIn; }
	public void setAuthOrgCode(String authBankCode) { this.authBankCode = authBankCode; }
	public void setCardNo(String pan) { this.pan = pan; }
	public void setCardholderName(String cardHolderName) { this.cardHolderName = cardHolderName; }
	public void setCvn2(String cvn) { this.cvn = cvn; }
	public void setIdNo(String IDNumber) { this.IDNumber = IDNumber; }
	public void setIdNumber(String IDNumber) { this.IDNumber = IDNumber; }
	public void setPromotionPhone(String signMobile) { this.signMobile = signMobile; }
	public void setNotifyPhone(String signMobile) { this.signMobile = signMobile; }
	public void setMobileNo(String mobileNumber) { this.mobileNumber = mobileNumber; }
	public void setProductCode(String goodsCode) { this.goodsCode = goodsCode; }
	public void setReservationCode(String rsvNumber) { this.rsvNumber = rsvNumber; }

	// The transaction in progress (not stored in trans_detail)
	private byte[] responseCode;
	/**
	 * The fields from here on are not columns. reset gives them back the initializers written
	 * here, such as cvmType 1, cardTypeCode "00" and recordIndex -1.
	 */
	private int origAmount;
	private byte[] pinBlock;
	private byte[] mac;
	private boolean macRequired;
	private boolean fallback;
	/**
	 * isIcCard reads serviceCode. An empty value, as set here or by clearCardData, makes isIcCard
	 * return false.
	 */
	private String serviceCode = "";
	private byte kernelType;
	private boolean secondCard;
	private byte secondEntryMode;
	private String secondExpiry = "";
	private String secondTrack2 = "";
	private String secondTrack3 = "";
	private boolean swiped;
	private boolean emvProcessed;
	private int emvStatus;
	private int emvError;
	private int onlineResultFlag;
	private boolean amountPreset;
	private int unpaidAmount;
	private int approvedAmount;
	private int checkAmount;
	private byte cryptogramType;
	private byte[] iccResponse;
	private byte[] iccRevData;
	private byte reversalReason;
	private byte reversalStatus;
	private int reversalRetryCount;
	private int scriptId;
	private byte scriptStatus;
	private int scriptRetryCount;
	private byte downloadStatus;
	private int downloadCount;
	/**
	 * Starts as an empty array, so getDownloadLength and getTotalCount return 0 before any data is
	 * appended. setDownloadRequest empties it again.
	 */
	private byte[] downloadData = new byte[0];
	private int downloadOffset;
	private byte downloadStage;
	/** Count of entries in [0] and the entries of one batch-upload message (field 48). */
	public byte[] batchRecords;
	private String settleFlag = "";
	private String cardTypeCode = "00";
	private int saleSubType;
	private boolean flag;
	private int originalTrans;
	private boolean printDetail;
	private int recordIndex = -1;
	private int payMethod;
	private int payChannel;
	/**
	 * A two-byte array that getPlatform hands out as-is, so callers fill it in place.
	 */
	private byte[] platform = new byte[2];
	private String authPrefix = "";
	private String qrCode = "";
	private boolean adminPassChecked;
	private boolean originalTracePreset;
	/**
	 * getMode and getCardControl both read cardControl.
	 */
	private int cardControl;
	private int cardInserted;
	private String transIndexCode = "";
	private byte commStatus;
	private int commErrorCode;
	private int promotionState;
	private int errorCode;
	private byte resultType;
	private int responseCategory;
	private int referralFlag;
	private int originalEntryMode = -1;
	/** 0 (and 2 with sub-type 3 or 4) makes every host reply unacceptable; the card's CVM result is not otherwise known. */
	private int cvmType = 1;
	private int cvmSubType;

	/**
	 * Stays null until a reply is set. The String setter below also maps empty text to null.
	 */
	public byte[] getResponseCode() { return responseCode; }
	public void setResponseCode(byte[] responseCode) { this.responseCode = responseCode; }
	public byte[] getRespBytes() { return responseCode; }
	public int getOrigAmount() { return origAmount; }
	public void setOrigAmount(int origAmount) { this.origAmount = origAmount; }
	public int getOriginalAmount() { return origAmount; }
	public int getBaseAmount() { return origAmount; }
	/** The original amount as the digits of field 60/63, empty when there is none. */
	public String getOrigAmountText() { return origAmount > 0 ? Integer.toString(origAmount) : ""; }
	public byte[] getPinBlock() { return pinBlock; }
	public void setPinBlock(byte[] pinBlock) { this.pinBlock = pinBlock; }
	public byte[] getMac() { return mac; }
	public void setMac(byte[] mac) { this.mac = mac; }
	public boolean isMacRequired() { return macRequired; }
	public void setHasMac(boolean macRequired) { this.macRequired = macRequired; }
	public boolean isFallback() { return fallback; }
	public void setFallback(boolean fallback) { this.fallback = fallback; }
	/** Clears what the card reader filled in, so that another card can be read. */
	public void clearCardData() {
		// Card fields go back to empty, csn to -1 and entryMode to 0, so isEmvTrans returns false
		// until a new read sets a mode. fallback and the second-card fields keep their values.
		pan = ""; expiry = ""; track2Data = ""; track3Data = ""; serviceCode = "";
		cardHolderName = ""; csn = -1; entryMode = 0;
	}
	/**
	 * Decodes the slice with the platform's default charset. An offset or length outside data
	 * makes the String constructor throw.
	 */
	public void setTrack2Data(byte[] data, int offset, int length) { track2Data = new String(data, offset, length); }
	public void setTrack3Data(byte[] data, int offset, int length) { track3Data = new String(data, offset, length); }
	public void setServiceCode(String serviceCode) { this.serviceCode = serviceCode; }
	/** True for a card whose magnetic stripe says it has a chip (service code 2xx or 6xx); a fallback swipe counts only if honourFallback is false. */
	public boolean isIcCard(boolean honourFallback) {
		// Only the first character matters: "201" and "601" count as chip cards, "101" does not. A
		// null or empty serviceCode gives false.
		boolean chip = serviceCode != null && serviceCode.length() > 0
				&& (serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6');
		// With fallback set and serviceCode "201", isIcCard(true) is false while isIcCard(false)
		// is still true.
		return chip && !(honourFallback && fallback);
	}
	/** True when the card was read by the chip reader (contact; contactless too if withContactless). */
	public boolean isEmvTrans(boolean withContactless) {
		// entryMode is a byte, so 0x98 is cast. As the int 152 it could never equal a byte, whose
		// range ends at 127. Mode 5 always counts, while 7 and 0x98 count only when
		// withContactless is true.
		return entryMode == 5 || (withContactless && (entryMode == 7 || entryMode == (byte) 0x98));
	}
	/**
	 * isIcTrans counts contactless reads as chip reads too.
	 */
	public boolean isIcTrans() { return isEmvTrans(true); }
	public void setKernelType(byte kernelType) { this.kernelType = kernelType; }
	public boolean isSecondCard() { return secondCard; }
	public void setTransferIn(boolean secondCard) { this.secondCard = secondCard; }
	public byte getSecondEntryMode() { return secondEntryMode; }
	public void setTransferInReadFrom(byte secondEntryMode) { this.secondEntryMode = secondEntryMode; }
	public String getSecondExpiryDate() { return secondExpiry; }
	public void setSecondExpiry(String secondExpiry) { this.secondExpiry = secondExpiry; }
	public void setSecondTrack2Data(byte[] data, int offset, int length) { secondTrack2 = new String(data, offset, length); }
	public void setSecondTrack3Data(byte[] data, int offset, int length) { secondTrack3 = new String(data, offset, length); }
	public void setSecondTrack3Data(String secondTrack3) { this.secondTrack3 = secondTrack3; }
	public String getSecondTrack2() { return secondTrack2; }
	public String getSecondTrack3() { return secondTrack3; }
	/**
	 * The second amount is kept in the ecBalance column.
	 */
	public int getSecondAmount() { return ecBalance; }
	/**
	 * setSwiped and setSwipeAllowed both write swiped.
	 */
	public void setSwiped(boolean swiped) { this.swiped = swiped; }
	public boolean isEmvProcessed() { return emvProcessed; }
	public void setEmvProcessed(boolean emvProcessed) { this.emvProcessed = emvProcessed; }
	public void setEmvStatus(int emvStatus) { this.emvStatus = emvStatus; }
	public int getEmvError() { return emvError; }
	public void setEmvError(int emvError) { this.emvError = emvError; }
	public void setOnlineResultFlag(int onlineResultFlag) { this.onlineResultFlag = onlineResultFlag; }
	public int getCvmType() { return cvmType; }
	public int getCvmSubType() { return cvmSubType; }
	public boolean hasAmount() { return amountPreset; }
	public void setAmountPreset(boolean amountPreset) { this.amountPreset = amountPreset; }
	public int getUnpaidAmount() { return unpaidAmount; }
	public void setAmountDifference(int unpaidAmount) { this.unpaidAmount = unpaidAmount; }
	/** What the host did not approve of the amount (field 4 of the reply below the request); 0 when all was approved. */
	public int getPartialAmount() { return unpaidAmount; }
	public void setApprovedAmount(int approvedAmount) { this.approvedAmount = approvedAmount; }
	/** What the card may still be loaded with: the host's answer to the query (code 41) before a load. */
	public long getRechargeableAmount() { return balance; }
	public long getMaxLoadAmount() { return balance; }
	public int getCheckAmount() { return checkAmount; }
	/** 0: the chip answered with an ARQC (online), 1 with a TC, 2 with none or an AAC. */
	public byte getCryptogramType() { return cryptogramType; }
	public void setCryptogramType(byte cryptogramType) { this.cryptogramType = cryptogramType; }
	public byte getCryptogramKind() { return cryptogramType; }
	/**
	 * Returns arqc only when cryptogramType is 0. Any other value, 2 included, returns tc.
	 */
	public String getAppCryptogram() { return cryptogramType == 0 ? arqc : tc; }
	/** Field 55 of the host's answer. */
	public byte[] getIccResponse() { return iccResponse; }
	/**
	 * Copies the slice into a new array, so the caller may reuse its receive buffer afterwards.
	 */
	public void setIccResponse(byte[] data, int offset, int length) {
		iccResponse = new byte[length];
		System.arraycopy(data, offset, iccResponse, 0, length);
	}
	/** Clears (null) or sets the chip data of the request. */
	public void setIccData(byte[] data) { iccData = data == null ? "" : FieldPadder.toHexString(data, false); }
	/** The cryptogram the chip transaction ended with (a TC, else the ARQC), for the chip data of its upload (type 67). */
	public String getIccPatchData() { return tc.isEmpty() ? arqc : tc; }
	/**
	 * iccRevData is set through setReversalData, and getReversalIccData is another name for it.
	 * getIccRevStr returns the request's hex iccData instead.
	 */
	public byte[] getIccRevData() { return iccRevData; }
	public byte getReversalReason() { return reversalReason; }
	public void setReversalReason(byte reversalReason) { this.reversalReason = reversalReason; }
	public void setReversalStatus(byte reversalStatus) { this.reversalStatus = reversalStatus; }
	public int getReversalRetryCount() { return reversalRetryCount; }
	/** The chip data of the request, from which a reversal's chip data is taken. */
	public byte[] getReversalSource() { return FieldPadder.hexToBytes(iccData); }
	/** The chip data (field 55) a reversal of this transaction sends. */
	public void setReversalData(byte[] iccRevData) { this.iccRevData = iccRevData; }
	/**
	 * ScriptResultDao.readScript copies the row's _id here, so a later updateStatus can address
	 * the same script_result row.
	 */
	public int getScriptId() { return scriptId; }
	public void setScriptId(int scriptId) { this.scriptId = scriptId; }
	/**
	 * readScript fills scriptStatus and scriptRetryCount from a second query. When that query
	 * finds no row, both keep their previous values.
	 */
	public byte getScriptStatus() { return scriptStatus; }
	public void setScriptStatus(byte scriptStatus) { this.scriptStatus = scriptStatus; }
	public int getScriptRetryCount() { return scriptRetryCount; }
	public void setScriptRetryCount(int scriptRetryCount) { this.scriptRetryCount = scriptRetryCount; }
	public byte getDownloadStatus() { return downloadStatus; }
	public void setDownloadStatus(byte downloadStatus) { this.downloadStatus = downloadStatus; }
	public int getDownloadCount() { return downloadCount; }
	public void setDownloadCount(int downloadCount) { this.downloadCount = downloadCount; }
	public byte[] getDownloadData() { return downloadData; }
	/**
	 * getDownloadLength and getTotalCount both return this array's length.
	 */
	public int getDownloadLength() { return downloadData.length; }
	/**
	 * Each call copies into a new, larger array, old bytes first. For example, 10 bytes held plus
	 * length 4 gives 14 bytes.
	 */
	public void appendDownloadData(byte[] data, int offset, int length) {
		byte[] all = new byte[downloadData.length + length];
		System.arraycopy(downloadData, 0, all, 0, downloadData.length);
		System.arraycopy(data, offset, all, downloadData.length, length);
		downloadData = all;
	}
	public int getDownloadOffset() { return downloadOffset; }
	public void setDownloadOffset(int downloadOffset) { this.downloadOffset = downloadOffset; }
	public byte getDownloadStage() { return downloadStage; }
	/** Starts a download of one kind (1 public keys, 2 IC parameters, 3 blacklist) with its first status. */
	public void setDownloadRequest(byte stage, int status) {
		// Offset, count and data restart from zero here, so a new download starts with none of the
		// previous one's progress.
		downloadStage = stage; downloadCount = 0; downloadOffset = 0;
		downloadStatus = (byte) status; downloadData = new byte[0];
	}
	/** The status the host's last download reply gave (field 62's first byte); 0 asks for the closing message. */
	public byte getDownloadFlag() { return downloadStatus; }
	/**
	 * This writes downloadStatus, the same field setDownloadStatus writes.
	 */
	public void setDownloadFlag(byte downloadFlag) { this.downloadStatus = downloadFlag; }
	/** How far the items of the host's list have been asked for, against the list's length. */
	public int getLoadedCount() { return downloadOffset; }
	public int getTotalCount() { return downloadData.length; }
	/**
	 * settleFlag is also reached through getSettleCode and setSettleCode.
	 */
	public String getSettleFlag() { return settleFlag; }
	public void setSettleFlag(String settleFlag) { this.settleFlag = settleFlag; }
	// QR pay: the order number travels in field 20; the customer's scanned code goes out in field 46,
	// the code to show comes back in field 62
	public String getField20Data() { return orderNumber; }
	/**
	 * orderNumber is the same field that setOrderNo and getOrderNo use.
	 */
	public void setField20Data(String orderNumber) { this.orderNumber = orderNumber; }
	public String getField46Data() { return qrCode; }
	/**
	 * One field, qrCode, carries both directions. setField62Text, setQrCode and setScanCode all
	 * overwrite it, and getField46Data and getQrCode read it, so a code from field 62 replaces a
	 * scanned one.
	 */
	public void setField62Text(String qrCode) { this.qrCode = qrCode; }
	/**
	 * Tags FF26 to FF2B return, in turn, the columns unpredictableNumber, aip, tvr, tsi, atc and
	 * iad.
	 */
	public String getTagFf26Data() { return unpredictableNumber; }
	public String getTagFf27Data() { return aip; }
	public String getTagFf28Data() { return tvr; }
	public String getTagFf29Data() { return tsi; }
	public String getTagFf2aData() { return atc; }
	public String getTagFf2bData() { return iad; }
	public String getCardTypeCode() { return cardTypeCode; }
	/**
	 * This reads the bonusType column, the same field setPointType writes.
	 */
	public int getIssuerType() { return bonusType; }
	/** The bank names of the issuer and acquirer institution codes (field 44), or the codes when BankNames does not know them. */
	public String getIssuerName() { return BankNames.findBankName(issuerID); }
	public String getAcquirerName() { return BankNames.findBankName(acquirerID); }
	public int getSaleSubType() { return saleSubType; }
	/** The AIDL caller's CardControl under the name the flow reads (1: read the card only). */
	public int getMode() { return cardControl; }
	public void setFlag(boolean flag) { this.flag = flag; }
	public void setOriginalTrans(int originalTrans) { this.originalTrans = originalTrans; }
	public void setPrintDetail(boolean printDetail) { this.printDetail = printDetail; }
	public int getRecordIndex() { return recordIndex; }
	public int getPayMethod() { return payMethod; }
	public int getPayChannel() { return payChannel; }
	public byte[] getPlatform() { return platform; }
	public String getAuthPrefix() { return authPrefix; }
	public String getQrCode() { return qrCode; }
	public void setQrCode(String qrCode) { this.qrCode = qrCode; }
	public void setScanCode(String qrCode) { this.qrCode = qrCode; }
	/**
	 * isMasterPasswordChecked and isMasterChecked both read adminPassChecked.
	 */
	public boolean isMasterPasswordChecked() { return adminPassChecked; }
	public void setAdminPassChecked(boolean adminPassChecked) { this.adminPassChecked = adminPassChecked; }
	/**
	 * hasOrigVoucherNo and hasOrigTraceNo read originalTracePreset, which is separate from the
	 * oldTrace value itself.
	 */
	public boolean hasOrigVoucherNo() { return originalTracePreset; }
	public void setOriginalTracePreset(boolean originalTracePreset) { this.originalTracePreset = originalTracePreset; }
	public int getCardControl() { return cardControl; }
	public void setCardControl(int cardControl) { this.cardControl = cardControl; }
	public void setCardInserted(int cardInserted) { this.cardInserted = cardInserted; }
	public void setTransIndexCode(String transIndexCode) { this.transIndexCode = transIndexCode; }
	/**
	 * getTransStatus reads commStatus, the field setCommStatus writes.
	 */
	public byte getTransStatus() { return commStatus; }
	public void setCommStatus(byte commStatus) { this.commStatus = commStatus; }
	public int getCommErrorCode() { return commErrorCode; }
	public int getPromotionState() { return promotionState; }
	public int getErrorCode() { return errorCode; }
	public byte getResultType() { return resultType; }
	public int getResponseCategory() { return responseCategory; }
	public int getReferralFlag() { return referralFlag; }
	/**
	 * originalEntryMode starts at -1, so this and isContactless are false until a value of 0 or
	 * more is stored. Before that, getContactlessResult returns (byte) -1.
	 */
	public boolean hasOriginalEntryMode() { return originalEntryMode >= 0; }
	public int getOriginalEntryMode() { return originalEntryMode; }
	/** The captured signature (sign column) as an image; size -1 when there is none. */
	public Bitmap getSignatureBitmap() { return sign == null ? null : BitmapFactory.decodeByteArray(sign, 0, sign.length); }
	/**
	 * Returns -1 when sign is null, while an empty stored array gives 0.
	 */
	public int getSignatureSize() { return sign == null ? -1 : sign.length; }

	/** The row of TransactionTypes for transType. */
	public TransTypeInfo getTypeInfo() { return TransactionTypes.findByCode(transType); }
	public TransTypeInfo getTransTypeInfo() { return getTypeInfo(); }
	/**
	 * Returns an empty name when transType has no TransactionTypes row.
	 */
	public String getTransName() {
		TransTypeInfo info = getTypeInfo();
		return info == null ? "" : info.name;
	}
	/** Tests a flag bit of the transaction's type. */
	public boolean hasFlag(int bit) {
		// With info.flags 0x06, hasFlag(0x04) is true and hasFlag(0x01) false. A transType with no
		// row gives false for every bit.
		TransTypeInfo info = getTypeInfo();
		return info != null && (info.flags & bit) != 0;
	}

	/**
	 * A new run of the flow starts without the previous reply, dated by the clock the flow has
	 * just read and stamped with the terminal, operator, batch and trace number it runs under (what
	 * the receipt and the stored row show).
	 */
	public void init() {
		// The reply fields are cleared first, so checks for a reply code or a field 55 answer do
		// not see the previous run's values.
		responseCode = null;
		iccResponse = null;
		PosApplication app = PosApplication.getInstance();
		// Takes merchant name, mid, tid and termCap from terminalParams by position, overwriting
		// whatever the record held before.
		merchantName = app.terminalParams.getString(0);
		mid = app.terminalParams.getString(1);
		tid = app.terminalParams.getString(2);
		termCap = app.terminalParams.getString(13);
		oper = app.operatorNo;
		// The batch number comes from the current batch object, not from terminalParams.
		batchNumber = app.getCurrentBatch().getBatchNumber();
		// The trace is read as it stands, and nothing in init advances it.
		trace = app.terminalParams.getInt(22);
		transYear = Integer.toString(app.year);
		// transDate is month then day, each passed through FieldPadder.pad to two places.
		// transTime builds hour, minute and second the same way, and the year goes in whole.
		transDate = FieldPadder.pad(Integer.toString(app.month), 2) + FieldPadder.pad(Integer.toString(app.day), 2);
		transTime = FieldPadder.pad(Integer.toString(app.hour), 2) + FieldPadder.pad(Integer.toString(app.minute), 2)
				+ FieldPadder.pad(Integer.toString(app.second), 2);
	}
	// After a restart in the middle of a send, the interrupted send counts as one try.
	public void recoverReversal() { reversalRetryCount++; }
	public void recoverScriptResult() { scriptRetryCount++; }
	public void recoverSignUpload() { uploadSignTimes++; }
	/**
	 * recoverUpload and recoverSignUpload raise the stored uploadTransTimes and uploadSignTimes
	 * columns. The other two raise counters that are not columns.
	 */
	public void recoverUpload() { uploadTransTimes++; }

	// Other names callers use for the members above
	public void setResponseCode(String responseCode) { this.responseCode = responseCode.isEmpty() ? null : responseCode.getBytes(); }
	/**
	 * getRespCode and getRespBytes return the same array as getResponseCode. setRespCode stores
	 * the given array itself.
	 */
	public byte[] getRespCode() { return responseCode; }
	public void setRespCode(byte[] responseCode) { this.responseCode = responseCode; }
	public boolean isChipCard(boolean honourFallback) { return isIcCard(honourFallback); }
	public boolean isTransferInCard() { return secondCard; }
	public void setTransferInCard(boolean secondCard) { this.secondCard = secondCard; }
	/**
	 * isIcReadFailed is the fallback flag under another name, so setting it also changes
	 * isIcCard(true).
	 */
	public boolean isIcReadFailed() { return fallback; }
	public void setIcReadFailed(boolean fallback) { this.fallback = fallback; }
	public void setSwipeAllowed(boolean swiped) { this.swiped = swiped; }
	public void clearTrackData() { clearCardData(); }
	public void setSecondPayWay(byte secondEntryMode) { this.secondEntryMode = secondEntryMode; }
	public void setTransferInEntryMode(byte secondEntryMode) { this.secondEntryMode = secondEntryMode; }
	public void setEmvStarted(boolean emvProcessed) { this.emvProcessed = emvProcessed; }
	public void setEmvEvent(int emvStatus) { this.emvStatus = emvStatus; }
	public void setEmvEventParam(int emvError) { this.emvError = emvError; }
	/**
	 * getCardMode and getCardSubMode are cvmType and cvmSubType, which start at 1 and 0.
	 */
	public int getCardMode() { return cvmType; }
	public int getCardSubMode() { return cvmSubType; }
	public byte[] getReversalIccData() { return iccRevData; }
	public String getIccRevStr() { return iccData; }
	public void setReversalType(byte reversalReason) { this.reversalReason = reversalReason; }
	public void setIsoCode(int transType) { this.transType = transType; }
	public boolean isMasterChecked() { return adminPassChecked; }
	public boolean hasOrigTraceNo() { return originalTracePreset; }
	public int getNotifyFlag() { return promotionState; }
	public byte getAuthResult() { return resultType; }
	public boolean isContactless() { return hasOriginalEntryMode(); }
	public byte getContactlessResult() { return (byte) originalEntryMode; }
	public int getFailReason() { return errorCode; }
	public int getOnlineState() { return responseCategory; }
	public int getRejectSource() { return referralFlag; }
	public String getSettleCode() { return settleFlag; }
	public void setSettleCode(String settleFlag) { this.settleFlag = settleFlag; }
	/**
	 * clear does exactly what reset does.
	 */
	public void clear() { reset(); }

	/** Sets every member back to its initial value for the next transaction. */
	public void reset() {
		// A fresh Trans supplies the values, so the field initializers here and in Transaction
		// decide what reset restores.
		copyFrom(new Trans());
	}

	/** Makes every member equal to the other record's (e.g. one read back from a file). */
	public void copyFrom(Trans other) {
		// Walks Trans, then Transaction and any further superclasses up to Object, so inherited
		// columns are copied as well as this class's own fields.
		for (Class<?> type = Trans.class; type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				// Static fields belong to the class, not to the record, so they are skipped.
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				try {
					// References are copied as they are, so arrays such as sign, platform and
					// downloadData end up shared with the other record, and changing one in place
					// changes both.
					field.set(this, field.get(other));
				} catch (IllegalAccessException e) {
					// Fields copied before the failing one stay overwritten, so a failure leaves
					// the record partly copied.
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
