package com.brarovik.hspos.bank;

import java.util.Currency;
import java.util.Locale;

/**
 * Looks up a currency by its ISO 4217 numeric code as a card keeps it (2 BCD bytes in hex text,
 * e.g. "0156").
 */
public class BankInfoAgent {
	/** null when no currency has this code. */
	public static BankInfo getBankInfo(String currencyCodeHex) {
		for (Currency c : Currency.getAvailableCurrencies()) {
			if (String.format("%04d", c.getNumericCode()).equals(currencyCodeHex)) {
				return new BankInfo(c.getSymbol(Locale.CHINA));
			}
		}
		return null;
	}
}
