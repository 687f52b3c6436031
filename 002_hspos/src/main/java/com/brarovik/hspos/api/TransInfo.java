/*
 * A mutable record of one transaction, with matching getters and setters that store and return
 * each value unchanged. It holds the transaction's identifiers, the old fields naming an original
 * transaction, card data, the host response, and chip data, all as plain values with no checks
 * between them.
 */
package com.brarovik.hspos.api;

/**
 * A transaction as the in-process caller gives it to HuashiApi and gets it back.
 */
public class TransInfo {
	private String acquirerCode;
	/**
	 * authCode and oldAuthCode are separate strings; setting one leaves the other as it was.
	 */
	private String authCode;
	private int batchNumber;
	private String expiryDate;
	private String issuerCode;
	private String merchantName;
	private String mid;
	/**
	 * The six old fields describe the original transaction and start null or 0 like the rest;
	 * nothing here checks that they are set together.
	 */
	private String oldAuthCode;
	private int oldBatch;
	private String oldRRN;
	private String oldTID;
	private int oldTrace;
	private String oldTransDate;
	private String pan;
	/**
	 * The PIN block is held as a String, in whatever encoding the filler writes.
	 */
	private String pinBlock;
	private String respCode;
	private String respDesc;
	/**
	 * rrn and oldRRN are strings, so any leading zeros survive.
	 */
	private String rrn;
	private String tid;
	/**
	 * trace, oldTrace, batchNumber and oldBatch are ints with no range check here.
	 */
	private int trace;
	/**
	 * transAmount is an int, unlike SettleInfo's long totals, so one amount tops out at 2147483647
	 * in whatever unit the caller uses.
	 */
	private int transAmount;
	private String transDate;
	private String transTime;
	/**
	 * A plain int; nothing here ties it to EnumCommand or to the terminal's transaction codes.
	 */
	private int transType;
	/**
	 * entryMode, offlineFlag and csn are bytes, so an int argument needs a cast and values above
	 * 127 read back negative.
	 */
	private byte entryMode;
	private byte offlineFlag;
	private String issuerName;
	private String acquirerName;
	private byte csn;
	/**
	 * The chip fields from here to atc are strings, so any encoding of their values passes through
	 * unchanged.
	 */
	private String unpredictableNumber;
	private String tc;
	/**
	 * tc and arqc are separate fields with no check between them, so either, both or neither may
	 * be set.
	 */
	private String arqc;
	private String tvr;
	private String aid;
	private String tsi;
	private String appLabel;
	private String appName;
	private String aip;
	private String iad;
	/**
	 * atc is the last field, and the accessors below follow the field order above.
	 */
	private String atc;

	public String getAcquirerCode() {
		return acquirerCode;
	}

	public void setAcquirerCode(String acquirerCode) {
		this.acquirerCode = acquirerCode;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public int getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(int batchNumber) {
		this.batchNumber = batchNumber;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getIssuerCode() {
		return issuerCode;
	}

	public void setIssuerCode(String issuerCode) {
		this.issuerCode = issuerCode;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getOldAuthCode() {
		return oldAuthCode;
	}

	public void setOldAuthCode(String oldAuthCode) {
		this.oldAuthCode = oldAuthCode;
	}

	public int getOldBatch() {
		return oldBatch;
	}

	public void setOldBatch(int oldBatch) {
		this.oldBatch = oldBatch;
	}

	public String getOldRRN() {
		return oldRRN;
	}

	public void setOldRRN(String oldRRN) {
		this.oldRRN = oldRRN;
	}

	public String getOldTID() {
		return oldTID;
	}

	public void setOldTID(String oldTID) {
		this.oldTID = oldTID;
	}

	public int getOldTrace() {
		return oldTrace;
	}

	public void setOldTrace(int oldTrace) {
		this.oldTrace = oldTrace;
	}

	public String getOldTransDate() {
		return oldTransDate;
	}

	public void setOldTransDate(String oldTransDate) {
		this.oldTransDate = oldTransDate;
	}

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getPinBlock() {
		return pinBlock;
	}

	public void setPinBlock(String pinBlock) {
		this.pinBlock = pinBlock;
	}

	public String getRespCode() {
		return respCode;
	}

	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	public String getRespDesc() {
		return respDesc;
	}

	public void setRespDesc(String respDesc) {
		this.respDesc = respDesc;
	}

	public String getRrn() {
		return rrn;
	}

	public void setRrn(String rrn) {
		this.rrn = rrn;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public int getTrace() {
		return trace;
	}

	public void setTrace(int trace) {
		this.trace = trace;
	}

	public int getTransAmount() {
		return transAmount;
	}

	/**
	 * Stores the amount as given; zero and negative values are accepted.
	 */
	public void setTransAmount(int transAmount) {
		this.transAmount = transAmount;
	}

	public String getTransDate() {
		return transDate;
	}

	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}

	public String getTransTime() {
		return transTime;
	}

	public void setTransTime(String transTime) {
		this.transTime = transTime;
	}

	public int getTransType() {
		return transType;
	}

	public void setTransType(int transType) {
		this.transType = transType;
	}

	public byte getEntryMode() {
		return entryMode;
	}

	public void setEntryMode(byte entryMode) {
		this.entryMode = entryMode;
	}

	public byte getOfflineFlag() {
		return offlineFlag;
	}

	public void setOfflineFlag(byte offlineFlag) {
		this.offlineFlag = offlineFlag;
	}

	public String getIssuerName() {
		return issuerName;
	}

	public void setIssuerName(String issuerName) {
		this.issuerName = issuerName;
	}

	public String getAcquirerName() {
		return acquirerName;
	}

	public void setAcquirerName(String acquirerName) {
		this.acquirerName = acquirerName;
	}

	public byte getCsn() {
		return csn;
	}

	public void setCsn(byte csn) {
		this.csn = csn;
	}

	public String getUnpredictableNumber() {
		return unpredictableNumber;
	}

	public void setUnpredictableNumber(String unpredictableNumber) {
		this.unpredictableNumber = unpredictableNumber;
	}

	public String getTc() {
		return tc;
	}

	public void setTc(String tc) {
		this.tc = tc;
	}

	public String getArqc() {
		return arqc;
	}

	public void setArqc(String arqc) {
		this.arqc = arqc;
	}

	public String getTvr() {
		return tvr;
	}

	public void setTvr(String tvr) {
		this.tvr = tvr;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getTsi() {
		return tsi;
	}

	public void setTsi(String tsi) {
		this.tsi = tsi;
	}

	public String getAppLabel() {
		return appLabel;
	}

	public void setAppLabel(String appLabel) {
		this.appLabel = appLabel;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAip() {
		return aip;
	}

	public void setAip(String aip) {
		this.aip = aip;
	}

	public String getIad() {
		return iad;
	}

	public void setIad(String iad) {
		this.iad = iad;
	}

	public String getAtc() {
		return atc;
	}

	public void setAtc(String atc) {
		this.atc = atc;
	}
}
