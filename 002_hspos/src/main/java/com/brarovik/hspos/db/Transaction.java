/*
 * Holds one recorded transaction as a flat set of mutable fields, each reached through a plain
 * getter and setter pair that reads or stores the field with no checks, conversion or side
 * effects. Fields are protected, so a subclass can read and write them directly and skip the
 * accessors. Most string fields start as an empty string and most numeric fields as zero, while a
 * few carry sentinels (balance, csn, ecBalance) or a preset currency code. A new object can
 * therefore be filled in any order, and any field left unset still reads as its default.
 */
package com.brarovik.hspos.db;

import java.io.Serializable;

/**
 * The columns of a trans_detail row, under the names and types TransDetailDao writes and reads.
 * The live record, Trans, is built on it.
 */
public class Transaction implements Serializable {
	/**
	 * A fixed UID lets Java serialization read streams written by a build whose field set differs.
	 * On such a read the field initializers do not run, so a String missing from the stream comes
	 * back null rather than "", and balance comes back 0 rather than Long.MIN_VALUE.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Zero until setId is called; nothing here assigns or checks it, so a fresh object and one
	 * whose id really is 0 look the same.
	 */
	protected int id;
	protected int trace;
	/**
	 * Empty-string defaults mean getters on a new object return "" instead of null, so callers can
	 * call length() or concatenate without a check; a setter passed null still stores null, and
	 * that null is then returned.
	 */
	protected String pan = "";
	/**
	 * Byte fields hold values from -128 to 127; a caller passing (byte) 200 stores -56, so values
	 * above 127 have to be widened with & 0xFF when read back.
	 */
	protected byte entryMode;
	protected byte pinMode;
	protected String expiry = "";
	protected int transType;
	/**
	 * Year, date and time are three independent strings with no format enforced here; setting
	 * transDate leaves transYear and transTime as they were.
	 */
	protected String transYear = "";
	protected String transDate = "";
	protected String transTime = "";
	protected String authCode = "";
	protected String rrn = "";
	protected String oper = "";
	protected String cardOrganization = "";
	protected String acquirerCode = "";
	protected String acquirerID = "";
	protected String issuerID = "";
	protected byte authType;
	protected String authBankCode = "";
	/**
	 * Amounts are int, so the largest storable value is 2,147,483,647 in whatever unit the caller
	 * uses. Adding transAmount and tipAmount near that limit overflows to a negative number
	 * without an exception.
	 */
	protected int transAmount;
	protected int tipAmount;
	protected String hostText1 = "";
	protected String hostText2 = "";
	protected String hostText3 = "";
	protected int IDType;
	protected String IDNumber = "";
	protected String cvn = "";
	protected String mobileNumber = "";
	protected String rsvNumber = "";
	protected int installment;
	protected String goodsCode = "";
	protected byte feePayType;
	protected int firstTermAmount;
	protected int fee;
	protected int firstTermFee;
	protected int perTermFee;
	protected byte bonusType;
	protected int bonus;
	protected int selfPayAmount;
	/** Long.MIN_VALUE: the host returned no balance. */
	protected long balance = Long.MIN_VALUE;
	/**
	 * Unlike the other byte fields, which start at 0, csn starts at -1, so a stored 0 can be told
	 * apart from a value that was never set.
	 */
	protected byte csn = -1;
	protected String unpredictableNumber = "";
	protected String tc = "";
	protected String arqc = "";
	protected String tvr = "";
	protected String aid = "";
	protected String tsi = "";
	protected String appLabel = "";
	protected String appName = "";
	protected String aip = "";
	protected String iad = "";
	/** Negative: no e-cash balance is known. */
	protected int ecBalance = -1;
	protected String scriptResult = "";
	protected String atc = "";
	protected String iccData = "";
	/**
	 * oldTrace and oldBatch default to 0 like the other ints, so an unset value and a real zero
	 * cannot be told apart from these fields alone.
	 */
	protected int oldTrace;
	protected int oldBatch;
	protected String oldTransDate = "";
	protected String oldRrn = "";
	protected String oldAuthCode = "";
	protected String oldTID = "";
	/**
	 * The flag bytes start at 0 and are stored exactly as given. For example, setVoidFlag((byte)
	 * 1) followed by setVoidFlag((byte) 0) keeps no trace of the earlier value.
	 */
	protected byte voidFlag;
	protected byte adjustFlag;
	protected byte offlineFlag;
	protected byte batchFlag;
	protected String track2Data = "";
	protected String track3Data = "";
	protected byte uploadTransFlag;
	protected byte uploadSignFlag;
	/**
	 * Counts kept in a byte wrap after 127. Setting uploadTransTimes to its current value plus one
	 * when it holds 127 stores -128, which then compares as lower than any positive limit.
	 */
	protected byte uploadTransTimes;
	protected byte uploadSignTimes;
	/**
	 * sign is the only reference field with no initializer, so getSign returns null until setSign
	 * is called. It is serialized with the rest, so a large array adds its full length to every
	 * serialized copy.
	 */
	protected byte[] sign;
	protected String cardHolderName = "";
	protected String tid = "";
	protected String mid = "";
	protected int batchNumber;
	protected String merchantName = "";
	protected String termCap = "";
	protected String productIdentity = "";
	protected String settleDate = "";
	protected String panIn = "";
	protected byte uploadRiskFlag;
	protected byte uploadBatchFlag;
	protected String arpc = "";
	/** The terminal's currency, CNY (field 49). */
	protected String currencyCode = "156";
	protected String signMobile = "";
	protected String orderNumber = "";

	/**
	 * Each accessor below is a single read or write of the matching field. Setters can be called
	 * in any order, and a getter returns exactly the last value set, including null or an
	 * out-of-range number.
	 */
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
	/**
	 * Returns Long.MIN_VALUE until setBalance is called. A caller that formats the result without
	 * first comparing it against Long.MIN_VALUE would print -9223372036854775808; a real balance
	 * of 0 returns 0.
	 */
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
	/**
	 * Returns -1 until setEcBalance is called. A test of the form value < 0 catches that default
	 * and also any other negative value a setter stored.
	 */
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
	/**
	 * Returns the stored array itself, and setSign keeps the caller's array without copying. A
	 * later write into either array therefore changes what this object holds.
	 */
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
	/**
	 * Starts as "156" on every new instance. setCurrencyCode replaces it with any string, null
	 * included, without checking its length or digits.
	 */
	public String getCurrencyCode() { return currencyCode; }
	public void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }
	public String getSignMobile() { return signMobile; }
	public void setSignMobile(String signMobile) { this.signMobile = signMobile; }
	public String getOrderNumber() { return orderNumber; }
	/**
	 * Like every setter here, this one returns nothing and marks nothing as changed. The new value
	 * shows up only in later getOrderNumber calls or direct field reads.
	 */
	public void setOrderNumber(String orderNumber) { this.orderNumber = orderNumber; }
}
