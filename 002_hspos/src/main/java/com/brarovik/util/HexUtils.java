package com.brarovik.util;

/**
 * Packed BCD, hex text, byte-array comparison and hex dumps for the log.
 */
public final class HexUtils {
	private static final char[] UPPER = "0123456789ABCDEF".toCharArray();
	private static final char[] LOWER = "0123456789abcdef".toCharArray();

	private HexUtils() {
	}

	private static int nibble(byte c) {
		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		return c & 0x0F;
	}

	/**
	 * Packs nDigits ASCII digits of src (from srcOff) into BCD at dst[dstOff], two a byte. With an
	 * odd count, align 0 puts the digits left and a 0 nibble last; any other align puts a 0 nibble
	 * first (right aligned). 'A'-'F' and '=' (as D) pack as their nibbles.
	 */
	public static void packBcd(byte[] src, int srcOff, byte[] dst, int dstOff, int nDigits, int align) {
		int pad = (nDigits % 2 != 0 && align != 0) ? 1 : 0;
		int bytes = (nDigits + 1) / 2;
		for (int i = 0; i < bytes; i++)
			dst[dstOff + i] = 0;
		for (int i = 0; i < nDigits; i++) {
			int pos = i + pad;
			int n = nibble(src[srcOff + i]);
			dst[dstOff + pos / 2] |= (pos % 2 == 0) ? n << 4 : n;
		}
	}

	/**
	 * Unpacks nDigits BCD digits of src into ASCII at dst[dstOff] (the reverse of packBcd, same
	 * alignment); stops early where src or dst ends.
	 */
	public static void unpackBcd(byte[] src, int srcOff, byte[] dst, int dstOff, int nDigits, int align) {
		int pad = (nDigits % 2 != 0 && align != 0) ? 1 : 0;
		for (int i = 0; i < nDigits && dstOff + i < dst.length; i++) {
			int pos = i + pad;
			if (srcOff + pos / 2 >= src.length)
				break;
			int b = src[srcOff + pos / 2];
			dst[dstOff + i] = (byte) UPPER[(pos % 2 == 0) ? (b >> 4) & 0x0F : b & 0x0F];
		}
	}

	/** Every BCD byte as two ASCII digits. */
	public static byte[] expandBcd(byte[] bcd) {
		byte[] out = new byte[bcd.length * 2];
		unpackBcd(bcd, 0, out, 0, out.length, 0);
		return out;
	}

	public static int bcdToInt(byte[] bcd) {
		return (int) AmountFormatter.bcdToLong(bcd);
	}

	static String hex(byte[] b, int off, int len, boolean lowerCase) {
		char[] digits = lowerCase ? LOWER : UPPER;
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++)
			sb.append(digits[(b[i] >> 4) & 0x0F]).append(digits[b[i] & 0x0F]);
		return sb.toString();
	}

	/** Upper-case hex text ("" for null). */
	public static String toHexString(byte[] b) {
		return b == null ? "" : hex(b, 0, b.length, false);
	}

	public static String toHexStringRange(byte[] b, int off, int len) {
		return hex(b, off, len, false);
	}

	/** Compares a[aOff..aOff+aLen) with b[bOff..bOff+bLen) as unsigned bytes; 0 when equal. */
	public static int compareBytes(byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen) {
		for (int i = 0; i < aLen && i < bLen; i++) {
			int d = (a[aOff + i] & 0xFF) - (b[bOff + i] & 0xFF);
			if (d != 0)
				return d;
		}
		return aLen - bLen;
	}

	/** Compares len bytes of a from aOff with b from bOff; 0 when equal. */
	public static int compare(byte[] a, int aOff, byte[] b, int bOff, int len) {
		return compareBytes(a, aOff, len, b, bOff, len);
	}

	/** Compares two whole arrays; 0 when equal, a null array is unequal to anything. */
	public static int compare(byte[] a, byte[] b) {
		if (a == null || b == null)
			return a == b ? 0 : 1;
		return compareBytes(a, 0, a.length, b, 0, b.length);
	}

	/** Log text: the prefix, then len bytes as hex, sixteen a line. */
	public static String formatDump(String prefix, byte[] b, int len) {
		return formatDumpRange(prefix, b, 0, len);
	}

	public static String formatDumpRange(String prefix, byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
		if (b == null)
			return sb.append("null").toString();
		for (int i = 0; i < len && off + i < b.length; i++) {
			if (i % 16 == 0)
				sb.append('\n');
			sb.append(UPPER[(b[off + i] >> 4) & 0x0F]).append(UPPER[b[off + i] & 0x0F]).append(' ');
		}
		return sb.toString();
	}
}
