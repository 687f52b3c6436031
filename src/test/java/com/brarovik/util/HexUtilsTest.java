/*
 * Checks HexUtils on packing ASCII digits into BCD and back in both alignments, on hex text, and
 * on byte comparisons.
 */
package com.brarovik.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class HexUtilsTest {

	@Test
	public void packBcdOddDigitsLeftAndRightAligned() {
		byte[] left = new byte[3];
		// Alignment 0 is left-aligned: five digits fill 12 34 5, and the spare nibble is 0.
		HexUtils.packBcd("12345".getBytes(), 0, left, 0, 5, 0);
		assertArrayEquals(new byte[] {0x12, 0x34, 0x50}, left);

		byte[] right = new byte[3];
		// Alignment 1 puts the spare zero nibble first, giving 01 23 45.
		HexUtils.packBcd("12345".getBytes(), 0, right, 0, 5, 1);
		assertArrayEquals(new byte[] {0x01, 0x23, 0x45}, right);

		// track 2: the '=' separator packs as D, into the middle of a larger buffer
		byte[] track = new byte[5];
		HexUtils.packBcd("x62=49".getBytes(), 1, track, 1, 5, 0);
		// Offsets of 1 skip the 'x' in the source and leave the first and last destination bytes
		// at 0.
		assertArrayEquals(new byte[] {0, 0x62, (byte) 0xD4, (byte) 0x90, 0}, track);
	}

	@Test
	public void unpackBcdReversesBothAlignmentsAndStopsAtTheEnds() {
		byte[] digits = new byte[5];
		HexUtils.unpackBcd(new byte[] {0x12, 0x34, 0x50}, 0, digits, 0, 5, 0);
		assertEquals("12345", new String(digits));
		HexUtils.unpackBcd(new byte[] {0x01, 0x23, 0x45}, 0, digits, 0, 5, 1);
		assertEquals("12345", new String(digits));

		// IsoPackager asks for 20 digits of a shorter PAN field
		byte[] pan = new byte[4];
		// Only 2 source bytes exist, so 4 digits come out and the 4-byte buffer is not overrun.
		// The D nibble unpacks as 'D'.
		HexUtils.unpackBcd(new byte[] {0x62, 0x2D}, 0, pan, 0, 20, 0);
		assertEquals("622D", new String(pan));
		assertEquals("20260105", new String(HexUtils.expandBcd(new byte[] {0x20, 0x26, 0x01, 0x05})));
		assertEquals(1234, HexUtils.bcdToInt(new byte[] {0x00, 0x12, 0x34}));
	}

	@Test
	public void hexTextIsUpperCaseAndRangesAndComparesWork() {
		byte[] b = {(byte) 0xAB, 0x01, (byte) 0xFE};
		assertEquals("AB01FE", HexUtils.toHexString(b));
		// Starts at offset 1 and takes length 2.
		assertEquals("01FE", HexUtils.toHexStringRange(b, 1, 2));
		// The true flag gives lower case.
		assertEquals("ab01fe", FieldPadder.toHexString(b, true));

		// Two bytes from offset 1 of the first array, {1, 2}, match offset 0 of the second.
		assertEquals(0, HexUtils.compare(new byte[] {9, 1, 2}, 1, new byte[] {1, 2, 7}, 0, 2));
		// The leading bytes are the same but the lengths are 3 and 2, so the arrays are not equal.
		assertNotEquals(0, HexUtils.compareBytes(b, 0, 3, b, 0, 2));
		assertNotEquals(0, HexUtils.compare(b, new byte[] {(byte) 0xAB, 0x01, (byte) 0xFF}));
		assertNotEquals(0, HexUtils.compare(b, null));
	}
}
