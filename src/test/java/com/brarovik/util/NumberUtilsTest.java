/*
 * Checks NumberUtils conversions between numbers, BCD, ASCII digits and big-endian bytes.
 */
package com.brarovik.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberUtilsTest {

	@Test
	public void numbersToAndFromDigitsAndBytes() {
		assertArrayEquals(new byte[] {0x01, 0x23, 0x45}, NumberUtils.toBcd(12345, 3));
		// With one byte, only the low two digits are kept.
		assertArrayEquals(new byte[] {0x45}, NumberUtils.toBcd(12345, 1));
		assertEquals(42, NumberUtils.parseNumber("042".getBytes(), 0, 10, false));
		// With the flag true, a leading blank and minus sign are read, giving -7.
		assertEquals(-7, NumberUtils.parseNumber(" -7".getBytes(), 0, 10, true));
		assertEquals(0x0100, NumberUtils.toNumber(new byte[] {0, 0, 1, 0}));
		assertEquals(700, NumberUtils.toInt(NumberUtils.shortToBytes((short) 700)));
		// Only the first two bytes are read, as unsigned: 0xFFFE, not a negative value.
		assertEquals(0xFFFE, NumberUtils.toInt(new byte[] {(byte) 0xFF, (byte) 0xFE, 9}));
	}
}
