/*
 * Holds one settlement's result as plain fields, each read and written only through its own getter
 * and setter, with nothing computed or checked. Totals come in two groups, cup and abr, each with
 * sale, refund, debit and credit pairs of an amount and a count; a response code and text close
 * the record.
 */
package com.brarovik.hspos.api;

/**
 * The batch totals HuashiApi reports for a settlement.
 */
public class SettleInfo {
	private int settleFlag;
	/**
	 * batchNumber starts at 0 until set, and any int is accepted.
	 */
	private int batchNumber;
	private String mid;
	private String tid;
	/**
	 * Date and time are kept as strings, so their format is whatever the caller of setBatchDate
	 * and setBatchTime writes.
	 */
	private String batchDate;
	private String batchTime;
	/**
	 * Amounts are long while counts are int, so a batch total can pass 2147483647 without
	 * wrapping, where a single TransInfo amount is an int.
	 */
	private long cupSaleAmount;
	private int cupSaleCount;
	private long cupRefundAmount;
	private int cupRefundCount;
	/**
	 * Debit and credit totals are separate fields from sale and refund totals, and nothing here
	 * sums or relates them.
	 */
	private long cupDebitAmount;
	private int cupDebitCount;
	private long cupCreditAmount;
	private int cupCreditCount;
	/**
	 * The abr fields mirror the cup ones in name, type and order, eight fields per group.
	 */
	private long abrSaleAmount;
	private int abrSaleCount;
	private long abrRefundAmount;
	private int abrRefundCount;
	private long abrDebitAmount;
	private int abrDebitCount;
	private long abrCreditAmount;
	private int abrCreditCount;
	/**
	 * Both are strings, and nothing here ties respDesc to respCode or to EnumTransErrCode's
	 * messages.
	 */
	private String respCode;
	private String respDesc;

	public int getSettleFlag() {
		return settleFlag;
	}

	public void setSettleFlag(int settleFlag) {
		this.settleFlag = settleFlag;
	}

	public int getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(int batchNumber) {
		this.batchNumber = batchNumber;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getBatchDate() {
		return batchDate;
	}

	public void setBatchDate(String batchDate) {
		this.batchDate = batchDate;
	}

	public String getBatchTime() {
		return batchTime;
	}

	public void setBatchTime(String batchTime) {
		this.batchTime = batchTime;
	}

	public long getCupSaleAmount() {
		return cupSaleAmount;
	}

	/**
	 * The amount is stored as given, so a negative total or one out of step with its count is
	 * kept.
	 */
	public void setCupSaleAmount(long cupSaleAmount) {
		this.cupSaleAmount = cupSaleAmount;
	}

	public int getCupSaleCount() {
		return cupSaleCount;
	}

	public void setCupSaleCount(int cupSaleCount) {
		this.cupSaleCount = cupSaleCount;
	}

	public long getCupRefundAmount() {
		return cupRefundAmount;
	}

	public void setCupRefundAmount(long cupRefundAmount) {
		this.cupRefundAmount = cupRefundAmount;
	}

	public int getCupRefundCount() {
		return cupRefundCount;
	}

	public void setCupRefundCount(int cupRefundCount) {
		this.cupRefundCount = cupRefundCount;
	}

	public long getCupDebitAmount() {
		return cupDebitAmount;
	}

	public void setCupDebitAmount(long cupDebitAmount) {
		this.cupDebitAmount = cupDebitAmount;
	}

	public int getCupDebitCount() {
		return cupDebitCount;
	}

	public void setCupDebitCount(int cupDebitCount) {
		this.cupDebitCount = cupDebitCount;
	}

	public long getCupCreditAmount() {
		return cupCreditAmount;
	}

	public void setCupCreditAmount(long cupCreditAmount) {
		this.cupCreditAmount = cupCreditAmount;
	}

	public int getCupCreditCount() {
		return cupCreditCount;
	}

	public void setCupCreditCount(int cupCreditCount) {
		this.cupCreditCount = cupCreditCount;
	}

	public long getAbrSaleAmount() {
		return abrSaleAmount;
	}

	public void setAbrSaleAmount(long abrSaleAmount) {
		this.abrSaleAmount = abrSaleAmount;
	}

	public int getAbrSaleCount() {
		return abrSaleCount;
	}

	public void setAbrSaleCount(int abrSaleCount) {
		this.abrSaleCount = abrSaleCount;
	}

	public long getAbrRefundAmount() {
		return abrRefundAmount;
	}

	public void setAbrRefundAmount(long abrRefundAmount) {
		this.abrRefundAmount = abrRefundAmount;
	}

	public int getAbrRefundCount() {
		return abrRefundCount;
	}

	public void setAbrRefundCount(int abrRefundCount) {
		this.abrRefundCount = abrRefundCount;
	}

	public long getAbrDebitAmount() {
		return abrDebitAmount;
	}

	public void setAbrDebitAmount(long abrDebitAmount) {
		this.abrDebitAmount = abrDebitAmount;
	}

	public int getAbrDebitCount() {
		return abrDebitCount;
	}

	public void setAbrDebitCount(int abrDebitCount) {
		this.abrDebitCount = abrDebitCount;
	}

	public long getAbrCreditAmount() {
		return abrCreditAmount;
	}

	public void setAbrCreditAmount(long abrCreditAmount) {
		this.abrCreditAmount = abrCreditAmount;
	}

	public int getAbrCreditCount() {
		return abrCreditCount;
	}

	public void setAbrCreditCount(int abrCreditCount) {
		this.abrCreditCount = abrCreditCount;
	}

	/**
	 * Null until set, like every String field in this class.
	 */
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
}
