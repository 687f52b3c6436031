/*
 * Checks AmountFormatter on amounts in fen as display text, ASCII bytes and BCD bytes. It also
 * checks card numbers (masking, grouping, reading from track 2) and expiry and month-day checks.
 */
package com.brarovik.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AmountFormatterTest {

	@Test
	public void amountTextBothWays() {
		assertEquals("12.34", AmountFormatter.formatAmount(1234));
		assertEquals("0.05", AmountFormatter.formatAmount(5));
		assertEquals("-1.50", AmountFormatter.formatAmount(-150));
		// With the grouping flag true, 123456789 fen reads as 1,234,567.89.
		assertEquals("1,234,567.89", AmountFormatter.formatAmount(123456789, true));

		byte[] ascii = AmountFormatter.toAmountBytes(12345, false);
		assertEquals("000000012345", new String(ascii));
		byte[] bcd = AmountFormatter.toBcd(12345, true);
		// 12345 is right-aligned as BCD over 6 bytes, giving the digits 000000012345.
		assertArrayEquals(new byte[] {0, 0, 0, 0x01, 0x23, 0x45}, bcd);
		assertEquals(12345, AmountFormatter.parseAmount(bcd));
		// Ten nines exceed the int range, so bcdToLong returns a long.
		assertEquals(9999999999L, AmountFormatter.bcdToLong(new byte[] {0, (byte) 0x99, (byte) 0x99, (byte) 0x99, (byte) 0x99, (byte) 0x99}));
	}

	@Test
	public void cardNumbersAreMaskedGroupedAndTakenFromTrack2() {
		// A 19-digit number keeps its first 6 and last 4 digits, leaving 9 stars.
		assertEquals("622202*********0123", AmountFormatter.maskCardNo("6222021234567890123"));
		assertEquals("138*****678", AmountFormatter.maskMiddle("13812345678", 3, 3));
		// A 7-digit number comes back unmasked.
		assertEquals("1234567", AmountFormatter.maskCardNo("1234567"));
		assertEquals("6222 0212 3456 7", AmountFormatter.formatCardNo("6222021234567"));
		assertEquals("6222021234567890", AmountFormatter.cardNumFromTrack2("6222021234567890=49121011"));
		// The card number in track 2 ends at either '=' or 'D'.
		assertEquals("6222021234567890", AmountFormatter.cardNumFromTrack2("6222021234567890D4912"));
	}

	@Test
	public void expiryAndMonthDayChecks() {
		assertTrue(AmountFormatter.isValidExpiry("2912"));
		// Read as YYMM, month 13 is rejected.
		assertFalse(AmountFormatter.isValidExpiry("2913"));
		assertFalse(AmountFormatter.isValidExpiry(""));
		// 0229 passes with no year given, while 0431 fails because April has 30 days.
		assertTrue(AmountFormatter.isValidMonthDay("0229"));
		assertFalse(AmountFormatter.isValidMonthDay("0431"));
		assertFalse(AmountFormatter.isValidMonthDay("1300"));
	}
}
