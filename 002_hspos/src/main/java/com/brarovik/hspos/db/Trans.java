package com.brarovik.hspos.db;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.brarovik.hspos.emv.TransTypeInfo;
import com.brarovik.hspos.emv.TransactionTypes;
import com.brarovik.util.FieldPadder;

/**
 * The live transaction record (also read from and written to trans_detail by TransDetailDao, and
 * kept across a restart by the stores). Column members carry the DAO's names and types; the
 * other members are the state of the transaction in progress.
 */
public class Trans implements Serializable {
	private static final long serialVersionUID = 1L;

	// trans_detail columns
	private int id;
	private int trace;
	private String pan = "";
	private byte entryMode;
	private byte pinMode;
	private String expiry = "";
	private int transType;
	private String transYear = "";
	private String transDate = "";
	private String transTime = "";
	private String authCode = "";
	private String rrn = "";
	private String oper = "";
	private String cardOrganization = "";
	private String acquirerCode = "";
	private String acquirerID = "";
	private String issuerID = "";
	private byte authType;
	private String authBankCode = "";
	private int transAmount;
	private int tipAmount;
	private String hostText1 = "";
	private String hostText2 = "";
	private String hostText3 = "";
	private int IDType;
	private String IDNumber = "";
	private String cvn = "";
	private String mobileNumber = "";
	private String rsvNumber = "";
	private int installment;
	private String goodsCode = "";
	private byte feePayType;
	private int firstTermAmount;
	private int fee;
	private int firstTermFee;
	private int perTermFee;
	private byte bonusType;
	private int bonus;
	private int selfPayAmount;
	private long balance;
	private byte csn = -1;
	private String unpredictableNumber = "";
	private String tc = "";
	private String arqc = "";
	private String tvr = "";
	private String aid = "";
	private String tsi = "";
	private String appLabel = "";
	private String appName = "";
	private String aip = "";
	private String iad = "";
	private int ecBalance;
	private String scriptResult = "";
	private String atc = "";
	private String iccData = "";
	private int oldTrace;
	private int oldBatch;
	private String oldTransDate = "";
	private String oldRrn = "";
	private String oldAuthCode = "";
	private String oldTID = "";
	private byte voidFlag;
	private byte adjustFlag;
	private byte offlineFlag;
	private byte batchFlag;
	private String track2Data = "";
	private String track3Data = "";
	private byte uploadTransFlag;
	private byte uploadSignFlag;
	private byte uploadTransTimes;
	private byte uploadSignTimes;
	private byte[] sign;
	private String cardHolderName = "";
	private String tid = "";
	private String mid = "";
	private int batchNumber;
	private String merchantName = "";
	private String termCap = "";
	private String productIdentity = "";
	private String settleDate = "";
	private String panIn = "";
	private byte uploadRiskFlag;
	private byte uploadBatchFlag;
	private String arpc = "";
	private String currencyCode = "";
	private String signMobile = "";
	private String orderNumber = "";

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getTrace() { return trace; }
	public void setTrace(int trace) { this.trace = trace; }
	public String getPan() { return pan; }
	public void setPan(String pan) { this.pan = pan; }
	public byte getEntryMode() { return entryMode; }
	public void setEntryMode(byte entryMode) { this.entryMode = entryMode; }
	public byte getPinMode() { return pinMode; }
	public void setPinMode(byte pinMode) { this.pinMode = pinMode; }
	public String getExpiry() { return expiry; }
	public void setExpiry(String expiry) { this.expiry = expiry; }
	public int getTransType() { return transType; }
	public void setTransType(int transType) { this.transType = transType; }
	public String getTransYear() { return transYear; }
	public void setTransYear(String transYear) { this.transYear = transYear; }
	public String getTransDate() { return transDate; }
	public void setTransDate(String transDate) { this.transDate = transDate; }
	public String getTransTime() { return transTime; }
	public void setTransTime(String transTime) { this.transTime = transTime; }
	public String getAuthCode() { return authCode; }
	public void setAuthCode(String authCode) { this.authCode = authCode; }
	public String getRrn() { return rrn; }
	public void setRrn(String rrn) { this.rrn = rrn; }
	public String getOper() { return oper; }
	public void setOper(String oper) { this.oper = oper; }
	public String getCardOrganization() { return cardOrganization; }
	public void setCardOrganization(String cardOrganization) { this.cardOrganization = cardOrganization; }
	public String getAcquirerCode() { return acquirerCode; }
	public void setAcquirerCode(String acquirerCode) { this.acquirerCode = acquirerCode; }
	public String getAcquirerID() { return acquirerID; }
	public void setAcquirerID(String acquirerID) { this.acquirerID = acquirerID; }
	public String getIssuerID() { return issuerID; }
	public void setIssuerID(String issuerID) { this.issuerID = issuerID; }
	public byte getAuthType() { return authType; }
	public void setAuthType(byte authType) { this.authType = authType; }
	public String getAuthBankCode() { return authBankCode; }
	public void setAuthBankCode(String authBankCode) { this.authBankCode = authBankCode; }
	public int getTransAmount() { return transAmount; }
	public void setTransAmount(int transAmount) { this.transAmount = transAmount; }
	public int getTipAmount() { return tipAmount; }
	public void setTipAmount(int tipAmount) { this.tipAmount = tipAmount; }
	public String getHostText1() { return hostText1; }
	public void setHostText1(String hostText1) { this.hostText1 = hostText1; }
	public String getHostText2() { return hostText2; }
	public void setHostText2(String hostText2) { this.hostText2 = hostText2; }
	public String getHostText3() { return hostText3; }
	public void setHostText3(String hostText3) { this.hostText3 = hostText3; }
	public int getIDType() { return IDType; }
	public void setIDType(int IDType) { this.IDType = IDType; }
	public String getIDNumber() { return IDNumber; }
	public void setIDNumber(String IDNumber) { this.IDNumber = IDNumber; }
	public String getCvn() { return cvn; }
	public void setCvn(String cvn) { this.cvn = cvn; }
	public String getMobileNumber() { return mobileNumber; }
	public void setMobileNumber(String mobileNumber) { this.mobileNumber = mobileNumber; }
	public String getRsvNumber() { return rsvNumber; }
	public void setRsvNumber(String rsvNumber) { this.rsvNumber = rsvNumber; }
	public int getInstallment() { return installment; }
	public void setInstallment(int installment) { this.installment = installment; }
	public String getGoodsCode() { return goodsCode; }
	public void setGoodsCode(String goodsCode) { this.goodsCode = goodsCode; }
	public byte getFeePayType() { return feePayType; }
	public void setFeePayType(byte feePayType) { this.feePayType = feePayType; }
	public int getFirstTermAmount() { return firstTermAmount; }
	public void setFirstTermAmount(int firstTermAmount) { this.firstTermAmount = firstTermAmount; }
	public int getFee() { return fee; }
	public void setFee(int fee) { this.fee = fee; }
	public int getFirstTermFee() { return firstTermFee; }
	public void setFirstTermFee(int firstTermFee) { this.firstTermFee = firstTermFee; }
	public int getPerTermFee() { return perTermFee; }
	public void setPerTermFee(int perTermFee) { this.perTermFee = perTermFee; }
	public byte getBonusType() { return bonusType; }
	public void setBonusType(byte bonusType) { this.bonusType = bonusType; }
	public int getBonus() { return bonus; }
	public void setBonus(int bonus) { this.bonus = bonus; }
	public int getSelfPayAmount() { return selfPayAmount; }
	public void setSelfPayAmount(int selfPayAmount) { this.selfPayAmount = selfPayAmount; }
	public long getBalance() { return balance; }
	public void setBalance(long balance) { this.balance = balance; }
	public byte getCsn() { return csn; }
	public void setCsn(byte csn) { this.csn = csn; }
	public String getUnpredictableNumber() { return unpredictableNumber; }
	public void setUnpredictableNumber(String unpredictableNumber) { this.unpredictableNumber = unpredictableNumber; }
	public String getTc() { return tc; }
	public void setTc(String tc) { this.tc = tc; }
	public String getArqc() { return arqc; }
	public void setArqc(String arqc) { this.arqc = arqc; }
	public String getTvr() { return tvr; }
	public void setTvr(String tvr) { this.tvr = tvr; }
	public String getAid() { return aid; }
	public void setAid(String aid) { this.aid = aid; }
	public String getTsi() { return tsi; }
	public void setTsi(String tsi) { this.tsi = tsi; }
	public String getAppLabel() { return appLabel; }
	public void setAppLabel(String appLabel) { this.appLabel = appLabel; }
	public String getAppName() { return appName; }
	public void setAppName(String appName) { this.appName = appName; }
	public String getAip() { return aip; }
	public void setAip(String aip) { this.aip = aip; }
	public String getIad() { return iad; }
	public void setIad(String iad) { this.iad = iad; }
	public int getEcBalance() { return ecBalance; }
	public void setEcBalance(int ecBalance) { this.ecBalance = ecBalance; }
	public String getScriptResult() { return scriptResult; }
	public void setScriptResult(String scriptResult) { this.scriptResult = scriptResult; }
	public String getAtc() { return atc; }
	public void setAtc(String atc) { this.atc = atc; }
	public String getIccData() { return iccData; }
	public void setIccData(String iccData) { this.iccData = iccData; }
	public int getOldTrace() { return oldTrace; }
	public void setOldTrace(int oldTrace) { this.oldTrace = oldTrace; }
	public int getOldBatch() { return oldBatch; }
	public void setOldBatch(int oldBatch) { this.oldBatch = oldBatch; }
	public String getOldTransDate() { return oldTransDate; }
	public void setOldTransDate(String oldTransDate) { this.oldTransDate = oldTransDate; }
	public String getOldRrn() { return oldRrn; }
	public void setOldRrn(String oldRrn) { this.oldRrn = oldRrn; }
	public String getOldAuthCode() { return oldAuthCode; }
	public void setOldAuthCode(String oldAuthCode) { this.oldAuthCode = oldAuthCode; }
	public String getOldTID() { return oldTID; }
	public void setOldTID(String oldTID) { this.oldTID = oldTID; }
	public byte getVoidFlag() { return voidFlag; }
	public void setVoidFlag(byte voidFlag) { this.voidFlag = voidFlag; }
	public byte getAdjustFlag() { return adjustFlag; }
	public void setAdjustFlag(byte adjustFlag) { this.adjustFlag = adjustFlag; }
	public byte getOfflineFlag() { return offlineFlag; }
	public void setOfflineFlag(byte offlineFlag) { this.offlineFlag = offlineFlag; }
	public byte getBatchFlag() { return batchFlag; }
	public void setBatchFlag(byte batchFlag) { this.batchFlag = batchFlag; }
	public String getTrack2Data() { return track2Data; }
	public void setTrack2Data(String track2Data) { this.track2Data = track2Data; }
	public String getTrack3Data() { return track3Data; }
	public void setTrack3Data(String track3Data) { this.track3Data = track3Data; }
	public byte getUploadTransFlag() { return uploadTransFlag; }
	public void setUploadTransFlag(byte uploadTransFlag) { this.uploadTransFlag = uploadTransFlag; }
	public byte getUploadSignFlag() { return uploadSignFlag; }
	public void setUploadSignFlag(byte uploadSignFlag) { this.uploadSignFlag = uploadSignFlag; }
	public byte getUploadTransTimes() { return uploadTransTimes; }
	public void setUploadTransTimes(byte uploadTransTimes) { this.uploadTransTimes = uploadTransTimes; }
	public byte getUploadSignTimes() { return uploadSignTimes; }
	public void setUploadSignTimes(byte uploadSignTimes) { this.uploadSignTimes = uploadSignTimes; }
	public byte[] getSign() { return sign; }
	public void setSign(byte[] sign) { this.sign = sign; }
	public String getCardHolderName() { return cardHolderName; }
	public void setCardHolderName(String cardHolderName) { this.cardHolderName = cardHolderName; }
	public String getTid() { return tid; }
	public void setTid(String tid) { this.tid = tid; }
	public String getMid() { return mid; }
	public void setMid(String mid) { this.mid = mid; }
	public int getBatchNumber() { return batchNumber; }
	public void setBatchNumber(int batchNumber) { this.batchNumber = batchNumber; }
	public String getMerchantName() { return merchantName; }
	public void setMerchantName(String merchantName) { this.merchantName = merchantName; }
	public String getTermCap() { return termCap; }
	public void setTermCap(String termCap) { this.termCap = termCap; }
	public String getProductIdentity() { return productIdentity; }
	public void setProductIdentity(String productIdentity) { this.productIdentity = productIdentity; }
	public String getSettleDate() { return settleDate; }
	public void setSettleDate(String settleDate) { this.settleDate = settleDate; }
	public String getPanIn() { return panIn; }
	public void setPanIn(String panIn) { this.panIn = panIn; }
	public byte getUploadRiskFlag() { return uploadRiskFlag; }
	public void setUploadRiskFlag(byte uploadRiskFlag) { this.uploadRiskFlag = uploadRiskFlag; }
	public byte getUploadBatchFlag() { return uploadBatchFlag; }
	public void setUploadBatchFlag(byte uploadBatchFlag) { this.uploadBatchFlag = uploadBatchFlag; }
	public String getArpc() { return arpc; }
	public void setArpc(String arpc) { this.arpc = arpc; }
	public String getCurrencyCode() { return currencyCode; }
	public void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }
	public String getSignMobile() { return signMobile; }
	public void setSignMobile(String signMobile) { this.signMobile = signMobile; }
	public String getOrderNumber() { return orderNumber; }
	public void setOrderNumber(String orderNumber) { this.orderNumber = orderNumber; }

	// Other names callers use for the same columns
	public int getRecordId() { return id; }
	public int getTraceNo() { return trace; }
	public int getVoucherNo() { return trace; }
	public int getSettingValue() { return trace; }
	public void setSettingValue(int trace) { this.trace = trace; }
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
	public String getCardNo() { return pan; }
	public String getCardNum() { return pan; }
	public String getSecondPan() { return panIn; }
	public String getExpiryDate() { return expiry; }
	public void setExpiryDate(String expiry) { this.expiry = expiry; }
	public byte getReadFrom() { return entryMode; }
	public void setReadFrom(byte entryMode) { this.entryMode = entryMode; }
	public byte getCardResult() { return entryMode; }
	public void setPinFlag(byte pinMode) { this.pinMode = pinMode; }
	public String getTrack2() { return track2Data; }
	public String getCardholderName() { return cardHolderName; }
	public String getCardOrg() { return cardOrganization; }
	public int getAmount() { return transAmount; }
	public void setAmount(int transAmount) { this.transAmount = transAmount; }
	public int getExtraAmount() { return tipAmount; }
	public int getInstallmentPeriods() { return installment; }
	public String getProductCode() { return goodsCode; }
	public void setOperatorCode(String authCode) { this.authCode = authCode; }
	public String getAcquirerId() { return acquirerCode; }
	public byte getAuthMode() { return authType; }
	public byte getAuthMethod() { return authType; }
	public int getOldTraceNo() { return oldTrace; }
	public int getOrigTraceNo() { return oldTrace; }
	public void setOrigTraceNo(int oldTrace) { this.oldTrace = oldTrace; }
	public int getOrigBatchNo() { return oldBatch; }
	public void setOrigBatchNo(int oldBatch) { this.oldBatch = oldBatch; }
	public String getOrigDate() { return oldTransDate; }
	public void setOrigTransDate(String oldTransDate) { this.oldTransDate = oldTransDate; }
	public String getOrigAuthCode() { return oldAuthCode; }
	public String getOrigTerminalId() { return oldTID; }
	public byte getAdjustCount() { return adjustFlag; }
	public byte getUploadFlag() { return uploadTransFlag; }
	public byte getUploadRetryCount() { return uploadTransTimes; }
	public String getPhoneNumber() { return mobileNumber; }
	public String getCertNo() { return IDNumber; }
	public String getCvn2() { return cvn; }
	public String getOrderNo() { return orderNumber; }
	public String getAppPreferredName() { return appName; }

	// The transaction in progress (not stored in trans_detail)
	private byte[] responseCode;
	private int origAmount;
	private byte[] pinBlock;
	private byte[] mac;
	private boolean macRequired;
	private boolean fallback;
	private String serviceCode = "";
	private byte kernelType;
	private boolean secondCard;
	private byte secondEntryMode;
	private String secondExpiry = "";
	private String secondTrack2 = "";
	private String secondTrack3 = "";
	private int secondAmount;
	private boolean swiped;
	private boolean emvProcessed;
	private int emvStatus;
	private int emvError;
	private int onlineResultFlag;
	private boolean amountPreset;
	private int unpaidAmount;
	private int partialAmount;
	private int rechargeableAmount;
	private long maxLoadAmount;
	private int checkAmount;
	private byte cryptogramType;
	private byte[] iccResponse;
	private String iccPatchData = "";
	private byte[] iccRevData;
	private byte reversalReason;
	private byte reversalStatus;
	private int reversalRetryCount;
	private int scriptId;
	private byte scriptStatus;
	private int scriptRetryCount;
	private byte downloadStatus;
	private int downloadCount;
	private byte[] downloadData = new byte[0];
	private int downloadOffset;
	private byte downloadStage;
	private int downloadTotal;
	private byte downloadFlag;
	private int loadedCount;
	/** Count of entries in [0] and the entries of one batch-upload message (field 48). */
	public byte[] batchRecords;
	private String settleFlag = "";
	private String field20Data = "";
	private String field46Data = "";
	private String field62Text = "";
	private String tagFf26Data = "";
	private String tagFf27Data = "";
	private String tagFf28Data = "";
	private String tagFf29Data = "";
	private String tagFf2aData = "";
	private String tagFf2bData = "";
	private String cardTypeCode = "00";
	private int issuerType;
	private String issuerName = "";
	private String acquirerName = "";
	private int saleSubType;
	private int mode;
	private boolean flag;
	private int originalTrans;
	private boolean printDetail;
	private int recordIndex = -1;
	private int payMethod;
	private int payChannel;
	private byte[] platform = new byte[2];
	private String authPrefix = "";
	private String qrCode = "";
	private boolean adminPassChecked;
	private boolean originalTracePreset;
	private int cardControl;
	private int cardInserted;
	private String transIndexCode = "";
	private byte commStatus;
	private int commErrorCode;
	private int promotionState = -1;
	private int errorCode;
	private byte resultType;
	private int responseCategory;
	private int referralFlag;
	private int originalEntryMode = -1;
	/** 0 (and 2 with sub-type 3 or 4) makes every host reply unacceptable; the card's CVM result is not otherwise known. */
	private int cvmType = 1;
	private int cvmSubType;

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
		pan = ""; expiry = ""; track2Data = ""; track3Data = ""; serviceCode = "";
		cardHolderName = ""; csn = -1; entryMode = 0;
	}
	public void setTrack2Data(byte[] data, int offset, int length) { track2Data = new String(data, offset, length); }
	public void setTrack3Data(byte[] data, int offset, int length) { track3Data = new String(data, offset, length); }
	public void setServiceCode(String serviceCode) { this.serviceCode = serviceCode; }
	/** True for a card whose magnetic stripe says it has a chip (service code 2xx or 6xx); a fallback swipe counts only if honourFallback is false. */
	public boolean isIcCard(boolean honourFallback) {
		boolean chip = serviceCode != null && serviceCode.length() > 0
				&& (serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6');
		return chip && !(honourFallback && fallback);
	}
	/** True when the card was read by the chip reader (contact; contactless too if withContactless). */
	public boolean isEmvTrans(boolean withContactless) {
		return entryMode == 5 || (withContactless && (entryMode == 7 || entryMode == (byte) 0x98));
	}
	public boolean isIcTrans() { return isEmvTrans(true); }
	public void setKernelType(byte kernelType) { this.kernelType = kernelType; }
	public byte getKernelType() { return kernelType; }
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
	public int getSecondAmount() { return secondAmount; }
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
	public int getPartialAmount() { return partialAmount; }
	public void setApprovedAmount(int partialAmount) { this.partialAmount = partialAmount; }
	public int getRechargeableAmount() { return rechargeableAmount; }
	public long getMaxLoadAmount() { return maxLoadAmount; }
	public int getCheckAmount() { return checkAmount; }
	/** 0: the chip answered with an ARQC (online), else with a TC. */
	public byte getCryptogramType() { return cryptogramType; }
	public String getAppCryptogram() { return cryptogramType == 0 ? arqc : tc; }
	/** Field 55 of the host's answer. */
	public byte[] getIccResponse() { return iccResponse; }
	public void setIccResponse(byte[] data, int offset, int length) {
		iccResponse = new byte[length];
		System.arraycopy(data, offset, iccResponse, 0, length);
	}
	/** Clears (null) or sets the chip data of the request. */
	public void setIccData(byte[] data) { iccData = data == null ? "" : FieldPadder.toHexString(data, false); }
	public String getIccPatchData() { return iccPatchData; }
	public byte[] getIccRevData() { return iccRevData; }
	public byte getReversalReason() { return reversalReason; }
	public void setReversalReason(byte reversalReason) { this.reversalReason = reversalReason; }
	public void setReversalStatus(byte reversalStatus) { this.reversalStatus = reversalStatus; }
	public int getReversalRetryCount() { return reversalRetryCount; }
	/** The chip data of the request, from which a reversal's chip data is taken. */
	public byte[] getReversalSource() { return FieldPadder.hexToBytes(iccData); }
	/** The chip data (field 55) a reversal of this transaction sends. */
	public void setReversalData(byte[] iccRevData) { this.iccRevData = iccRevData; }
	public int getScriptId() { return scriptId; }
	public void setScriptId(int scriptId) { this.scriptId = scriptId; }
	public byte getScriptStatus() { return scriptStatus; }
	public void setScriptStatus(byte scriptStatus) { this.scriptStatus = scriptStatus; }
	public int getScriptRetryCount() { return scriptRetryCount; }
	public void setScriptRetryCount(int scriptRetryCount) { this.scriptRetryCount = scriptRetryCount; }
	public byte getDownloadStatus() { return downloadStatus; }
	public void setDownloadStatus(byte downloadStatus) { this.downloadStatus = downloadStatus; }
	public int getDownloadCount() { return downloadCount; }
	public void setDownloadCount(int downloadCount) { this.downloadCount = downloadCount; }
	public byte[] getDownloadData() { return downloadData; }
	public int getDownloadLength() { return downloadData.length; }
	public void appendDownloadData(byte[] data, int offset, int length) {
		byte[] all = new byte[downloadData.length + length];
		System.arraycopy(downloadData, 0, all, 0, downloadData.length);
		System.arraycopy(data, offset, all, downloadData.length, length);
		downloadData = all;
	}
	public int getDownloadOffset() { return downloadOffset; }
	public void setDownloadOffset(int downloadOffset) { this.downloadOffset = downloadOffset; }
	public byte getDownloadStage() { return downloadStage; }
	/** Starts a download of one kind (1 public keys, 2 IC parameters, 3 blacklist) with its expected count. */
	public void setDownloadRequest(byte stage, int total) {
		downloadStage = stage; downloadTotal = total; downloadCount = 0; downloadOffset = 0;
		downloadStatus = 0; downloadData = new byte[0]; loadedCount = 0;
	}
	public byte getDownloadFlag() { return downloadFlag; }
	public void setDownloadFlag(byte downloadFlag) { this.downloadFlag = downloadFlag; }
	public int getLoadedCount() { return loadedCount; }
	public int getTotalCount() { return downloadTotal; }
	public String getSettleFlag() { return settleFlag; }
	public void setSettleFlag(String settleFlag) { this.settleFlag = settleFlag; }
	public String getField20Data() { return field20Data; }
	public void setField20Data(String field20Data) { this.field20Data = field20Data; }
	public String getField46Data() { return field46Data; }
	public void setField62Text(String field62Text) { this.field62Text = field62Text; }
	public String getTagFf26Data() { return tagFf26Data; }
	public String getTagFf27Data() { return tagFf27Data; }
	public String getTagFf28Data() { return tagFf28Data; }
	public String getTagFf29Data() { return tagFf29Data; }
	public String getTagFf2aData() { return tagFf2aData; }
	public String getTagFf2bData() { return tagFf2bData; }
	public String getCardTypeCode() { return cardTypeCode; }
	public int getIssuerType() { return issuerType; }
	public String getIssuerName() { return issuerName; }
	public String getAcquirerName() { return acquirerName; }
	public int getSaleSubType() { return saleSubType; }
	public int getMode() { return mode; }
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
	public boolean isMasterPasswordChecked() { return adminPassChecked; }
	public void setAdminPassChecked(boolean adminPassChecked) { this.adminPassChecked = adminPassChecked; }
	public boolean hasOrigVoucherNo() { return originalTracePreset; }
	public void setOriginalTracePreset(boolean originalTracePreset) { this.originalTracePreset = originalTracePreset; }
	public int getCardControl() { return cardControl; }
	public void setCardControl(int cardControl) { this.cardControl = cardControl; }
	public void setCardInserted(int cardInserted) { this.cardInserted = cardInserted; }
	public void setTransIndexCode(String transIndexCode) { this.transIndexCode = transIndexCode; }
	public byte getTransStatus() { return commStatus; }
	public void setCommStatus(byte commStatus) { this.commStatus = commStatus; }
	public int getCommErrorCode() { return commErrorCode; }
	public int getPromotionState() { return promotionState; }
	public int getErrorCode() { return errorCode; }
	public byte getResultType() { return resultType; }
	public int getResponseCategory() { return responseCategory; }
	public int getReferralFlag() { return referralFlag; }
	public boolean hasOriginalEntryMode() { return originalEntryMode >= 0; }
	public int getOriginalEntryMode() { return originalEntryMode; }
	/** The captured signature (sign column) as an image; size -1 when there is none. */
	public Bitmap getSignatureBitmap() { return sign == null ? null : BitmapFactory.decodeByteArray(sign, 0, sign.length); }
	public int getSignatureSize() { return sign == null ? -1 : sign.length; }

	/** The row of TransactionTypes for transType. */
	public TransTypeInfo getTypeInfo() { return TransactionTypes.findByCode(transType); }
	public String getTransName() {
		TransTypeInfo info = getTypeInfo();
		return info == null ? "" : info.name;
	}
	/** Tests a flag bit of the transaction's type. */
	public boolean hasFlag(int bit) {
		TransTypeInfo info = getTypeInfo();
		return info != null && (info.flags & bit) != 0;
	}

	/** A new run of the flow starts without the previous reply. */
	public void init() {
		responseCode = null;
		iccResponse = null;
	}
	// After a restart in the middle of a send, the interrupted send counts as one try.
	public void recoverReversal() { reversalRetryCount++; }
	public void recoverPending() { scriptRetryCount++; }
	public void recoverScriptUpload() { uploadSignTimes++; }
	public void recoverUpload() { uploadTransTimes++; }

	/** Sets every member back to its initial value for the next transaction. */
	public void reset() {
		copyFrom(new Trans());
	}

	/** Makes every member equal to the other record's (e.g. one read back from a file). */
	public void copyFrom(Trans other) {
		for (Field field : Trans.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			try {
				field.set(this, field.get(other));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
