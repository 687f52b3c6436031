package com.brarovik.util;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Field text: padding, ASCII and hex conversions, GB2312 lengths, cleaning and empty checks.
 */
public final class FieldPadder {
	private FieldPadder() {
	}

	/** Pads with '0' on the left to width; longer text is kept as it is. */
	public static String pad(String s, int width) {
		return pad(s, width, '0', true);
	}

	public static String padLeft(String s, int width) {
		return pad(s, width, '0', true);
	}

	public static String leftPad(String s, int width) {
		return pad(s, width, '0', true);
	}

	public static String padNumber(int value, int width) {
		return pad(Integer.toString(value), width, '0', true);
	}

	public static String padNumber(String digits, int width) {
		return pad(digits, width, '0', true);
	}

	/** Pads with spaces on the right to width. */
	public static String padRight(String s, int width) {
		return pad(s, width, ' ', false);
	}

	/** Pads s with c to width, on the left when left is true, else on the right. */
	public static String pad(String s, int width, char c, boolean left) {
		if (s == null)
			s = "";
		if (s.length() >= width)
			return s;
		StringBuilder sb = new StringBuilder(width);
		if (!left)
			sb.append(s);
		for (int i = s.length(); i < width; i++)
			sb.append(c);
		if (left)
			sb.append(s);
		return sb.toString();
	}

	public static String intToString(int value) {
		return Integer.toString(value);
	}

	/** ASCII bytes as a String (null stays null). */
	public static String bytesToString(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.US_ASCII);
	}

	public static String toAscii(byte[] b) {
		return bytesToString(b);
	}

	/**
	 * Hex text to bytes, two characters a byte; an odd last character fills the high half of the
	 * last byte. A character that is not a hex digit gives its low four bits ('V' gives 6, '=' D).
	 */
	public static byte[] hexToBytes(String hex) {
		if (hex == null)
			return new byte[0];
		byte[] out = new byte[(hex.length() + 1) / 2];
		for (int i = 0; i < hex.length(); i++) {
			int nibble = Character.digit(hex.charAt(i), 16);
			if (nibble < 0)
				nibble = hex.charAt(i) & 0x0F;
			out[i / 2] |= (i % 2 == 0) ? nibble << 4 : nibble;
		}
		return out;
	}

	public static byte[] toBytes(String hex) {
		return hexToBytes(hex);
	}

	/** Bytes as hex text, upper case unless lowerCase. */
	public static String toHexString(byte[] b, boolean lowerCase) {
		return b == null ? "" : HexUtils.hex(b, 0, b.length, lowerCase);
	}

	public static String bytesToHex(byte[] b) {
		return toHexString(b, false);
	}

	public static String bytesToHex(byte[] b, boolean lowerCase) {
		return toHexString(b, lowerCase);
	}

	/** Length of the text in GB2312 bytes (a Chinese character counts two). */
	public static int gbLength(String s) {
		return s == null ? 0 : s.getBytes(Charset.forName("GB2312")).length;
	}

	/** Drops NUL characters and trims the spaces around the text. */
	public static String cleanText(String s) {
		return s == null ? null : s.replace("\0", "").trim();
	}

	/** Trims white space and the character c (0 = NUL) from both ends. */
	public static String trimText(String s, int c) {
		if (s == null)
			return null;
		int start = 0, end = s.length();
		while (start < end && (s.charAt(start) <= ' ' || s.charAt(start) == c))
			start++;
		while (end > start && (s.charAt(end - 1) <= ' ' || s.charAt(end - 1) == c))
			end--;
		return s.substring(start, end);
	}

	public static boolean isEmpty(CharSequence s) {
		return TextUtils.isEmpty(s);
	}

	public static boolean isAnyEmpty(CharSequence... values) {
		if (values == null || values.length == 0)
			return true;
		for (CharSequence s : values) {
			if (TextUtils.isEmpty(s))
				return true;
		}
		return false;
	}
}
