/*
 * A plain holder of terminal settings: each field has one getter and one setter that store and
 * return the value unchanged, with no range or length checks here.
 */
package com.brarovik.hspos.api;

/**
 * The terminal parameters HuashiApi.getParam reports and setParam takes (-1 or empty = leave as it is).
 */
public class ParamInfo {
	private String mid;
	private String tid;
	private String merchantName;
	/**
	 * A fresh object carries -1 in these ints, so a caller that sets only some fields leaves them
	 * unset rather than switched off or at key index 0.
	 */
	private int cardInVoidSale = -1;
	private int pinInVoidSale = -1;
	private int keyIndex = -1;
	/**
	 * serverPort and commTimeout have no initializer, so they start at Java's default 0, and
	 * signOn at false, not at -1 like the fields above.
	 */
	private String serverIP;
	private int serverPort;
	private String tpdu;
	private int commTimeout;
	private boolean signOn;
	private String termCap;
	/**
	 * A second set of merchant number, terminal number, key index and sign-on flag, with the same
	 * types and defaults as the first set.
	 */
	private String mid2;
	private String tid2;
	private int keyIndex2 = -1;
	private boolean signOn2;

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

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public int getCardInVoidSale() {
		return cardInVoidSale;
	}

	public void setCardInVoidSale(int cardInVoidSale) {
		this.cardInVoidSale = cardInVoidSale;
	}

	public int getPinInVoidSale() {
		return pinInVoidSale;
	}

	public void setPinInVoidSale(int pinInVoidSale) {
		this.pinInVoidSale = pinInVoidSale;
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	/**
	 * Any int is stored, negatives and large indices included.
	 */
	public void setKeyIndex(int keyIndex) {
		this.keyIndex = keyIndex;
	}

	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getTpdu() {
		return tpdu;
	}

	public void setTpdu(String tpdu) {
		this.tpdu = tpdu;
	}

	public int getCommTimeout() {
		return commTimeout;
	}

	public void setCommTimeout(int commTimeout) {
		this.commTimeout = commTimeout;
	}

	public boolean getSignOn() {
		return signOn;
	}

	public void setSignOn(boolean signOn) {
		this.signOn = signOn;
	}

	public String getTermCap() {
		return termCap;
	}

	public void setTermCap(String termCap) {
		this.termCap = termCap;
	}

	public String getMid2() {
		return mid2;
	}

	public void setMid2(String mid2) {
		this.mid2 = mid2;
	}

	public String getTid2() {
		return tid2;
	}

	public void setTid2(String tid2) {
		this.tid2 = tid2;
	}

	public int getKeyIndex2() {
		return keyIndex2;
	}

	public void setKeyIndex2(int keyIndex2) {
		this.keyIndex2 = keyIndex2;
	}

	public boolean getSignOn2() {
		return signOn2;
	}

	public void setSignOn2(boolean signOn2) {
		this.signOn2 = signOn2;
	}
}
