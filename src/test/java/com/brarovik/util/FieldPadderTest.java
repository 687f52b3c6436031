/*
 * Checks FieldPadder on hex text to bytes, padding to a width on either side, and trimming and
 * measuring text.
 */
package com.brarovik.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FieldPadderTest {

	@Test
	public void hexToBytesTakesOddAndNonHexText() {
		assertArrayEquals(new byte[] {0x0A, 0x1B}, FieldPadder.hexToBytes("0A1b"));
		// With an odd length, the last digit becomes a high nibble over a low nibble of 0.
		assertArrayEquals(new byte[] {0x12, 0x30}, FieldPadder.hexToBytes("123"));
		// the header text IsoPackager passes: 'V' gives its low nibble, the odd 4 fills a fourth byte
		assertArrayEquals(new byte[] {0x63, 0x11, 0x61, 0x40}, FieldPadder.hexToBytes("V311614"));
		assertEquals(0, FieldPadder.hexToBytes("").length);
	}

	@Test
	public void padsOnTheRequestedSide() {
		assertEquals("000042", FieldPadder.pad("42", 6));
		// A string longer than the width comes back as it is, not cut.
		assertEquals("1234567", FieldPadder.pad("1234567", 6));
		// null pads to all zeros.
		assertEquals("000000", FieldPadder.pad(null, 6));
		assertEquals("000007", FieldPadder.padNumber(7, 6));
		assertEquals("ab   ", FieldPadder.padRight("ab", 5));
		// With true, the fill goes on the left.
		assertEquals("  MERCHANT", FieldPadder.pad("MERCHANT", 10, ' ', true));
	}

	@Test
	public void cleansAndMeasuresText() {
		assertEquals("12", FieldPadder.trimText(" 12\0\0", 0));
		assertEquals("商户A", FieldPadder.cleanText(" 商户A\0\0 "));
		// Each Chinese character counts 2 bytes, so 2 + 2 + 1 = 5.
		assertEquals(5, FieldPadder.gbLength("商户A"));
		assertEquals("RC", FieldPadder.bytesToString("RC".getBytes()));
	}
}
