package com.brarovik.hspos.bank;

/**
 * A currency as a receipt or result screen shows it before an amount.
 */
public class BankInfo {
	public final String currencySymbol;

	public BankInfo(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}
}
