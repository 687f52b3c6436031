package com.brarovik.util;

/**
 * Numbers from and to ASCII digits, BCD and big-endian bytes.
 */
public final class NumberUtils {
	private NumberUtils() {
	}

	/**
	 * The number written in ASCII digits of the given radix from offset to the end; spaces and NULs
	 * around it are skipped, a leading '-' is taken only when signed. Parsing stops at the first
	 * character that is no digit.
	 */
	public static int parseNumber(byte[] ascii, int offset, int radix, boolean signed) {
		int i = offset;
		int end = ascii.length;
		while (i < end && (ascii[i] == ' ' || ascii[i] == 0))
			i++;
		boolean negative = false;
		if (signed && i < end && (ascii[i] == '-' || ascii[i] == '+')) {
			negative = ascii[i] == '-';
			i++;
		}
		int value = 0;
		for (; i < end; i++) {
			int d = Character.digit(ascii[i], radix);
			if (d < 0)
				break;
			value = value * radix + d;
		}
		return negative ? -value : value;
	}

	/** value as nBytes of packed BCD, zero padded on the left (higher digits are dropped). */
	public static byte[] toBcd(int value, int nBytes) {
		byte[] out = new byte[nBytes];
		long v = Math.abs((long) value);
		for (int i = nBytes - 1; i >= 0; i--) {
			out[i] = (byte) ((v % 10) | ((v / 10 % 10) << 4));
			v /= 100;
		}
		return out;
	}

	/** Big-endian unsigned bytes as a number (e.g. a 4-byte floor limit). */
	public static int toNumber(byte[] b) {
		int value = 0;
		for (byte x : b)
			value = (value << 8) | (x & 0xFF);
		return value;
	}

	/** The two big-endian bytes of a short. */
	public static byte[] shortToBytes(short value) {
		return new byte[] {(byte) (value >> 8), (byte) value};
	}

	/** The first two bytes of b as an unsigned big-endian number (the reverse of shortToBytes). */
	public static int toInt(byte[] b) {
		return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
	}
}
