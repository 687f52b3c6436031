package com.brarovik.util;

import android.os.Bundle;
import android.os.SystemClock;

import java.lang.reflect.Method;

/**
 * Amounts in fen as text and as host field bytes, card-number display and checks, message bundles,
 * system properties and short pauses.
 */
public final class AmountFormatter {
	private AmountFormatter() {
	}

	/** Fen as yuan text with two decimals, e.g. 1234 as "12.34". */
	public static String formatAmount(long fen) {
		return formatAmount(fen, false);
	}

	public static String format(long fen) {
		return formatAmount(fen, false);
	}

	public static String formatBalance(long fen) {
		return formatAmount(fen, false);
	}

	/** Fen as yuan text; with grouping the yuan part carries thousands separators ("1,234.56"). */
	public static String formatAmount(long fen, boolean grouping) {
		boolean negative = fen < 0;
		String digits = Long.toString(Math.abs(fen));
		while (digits.length() < 3)
			digits = "0" + digits;
		String yuan = digits.substring(0, digits.length() - 2);
		if (grouping) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < yuan.length(); i++) {
				if (i > 0 && (yuan.length() - i) % 3 == 0)
					sb.append(',');
				sb.append(yuan.charAt(i));
			}
			yuan = sb.toString();
		}
		return (negative ? "-" : "") + yuan + "." + digits.substring(digits.length() - 2);
	}

	/** A packed BCD amount (e.g. 6 bytes, 12 digits) in fen. */
	public static int parseAmount(byte[] bcd) {
		return (int) bcdToLong(bcd);
	}

	public static long bcdToLong(byte[] bcd) {
		long value = 0;
		if (bcd == null)
			return 0;
		for (byte b : bcd) {
			value = value * 100 + ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
		}
		return value;
	}

	/** The amount as 12 ASCII digits, zero padded on the left; packed into 6 BCD bytes when bcd is true. */
	public static byte[] toAmountBytes(long fen, boolean bcd) {
		byte[] ascii = FieldPadder.pad(Long.toString(fen), 12).getBytes();
		if (!bcd)
			return ascii;
		byte[] packed = new byte[6];
		HexUtils.packBcd(ascii, 0, packed, 0, 12, 0);
		return packed;
	}

	public static byte[] toBcd(long fen, boolean bcd) {
		return toAmountBytes(fen, bcd);
	}

	/** Keeps the first 6 and the last 4 digits of a card number. */
	public static String maskCardNo(String cardNo) {
		return maskMiddle(cardNo, 6, 4);
	}

	/** Replaces every character but the first keepHead and the last keepTail with '*'. */
	public static String maskMiddle(String s, int keepHead, int keepTail) {
		if (s == null || s.length() <= keepHead + keepTail)
			return s;
		StringBuilder sb = new StringBuilder(s.substring(0, keepHead));
		for (int i = keepHead; i < s.length() - keepTail; i++)
			sb.append('*');
		return sb.append(s.substring(s.length() - keepTail)).toString();
	}

	/** The card number in groups of four digits. */
	public static String formatCardNo(String cardNo) {
		if (cardNo == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cardNo.length(); i++) {
			if (i > 0 && i % 4 == 0)
				sb.append(' ');
			sb.append(cardNo.charAt(i));
		}
		return sb.toString();
	}

	/** The card number of track 2 data: the digits before the separator '=' or 'D'. */
	public static String cardNumFromTrack2(String track2) {
		if (track2 == null)
			return "";
		int end = 0;
		while (end < track2.length() && Character.isDigit(track2.charAt(end)))
			end++;
		if (end < track2.length() && "=Dd".indexOf(track2.charAt(end)) < 0)
			return "";
		return track2.substring(0, end);
	}

	/** YYMM with a month 01 to 12. */
	public static boolean isValidExpiry(String yymm) {
		if (yymm == null || !yymm.matches("\\d{4}"))
			return false;
		int month = Integer.parseInt(yymm.substring(2));
		return month >= 1 && month <= 12;
	}

	/** MMDD naming a day that some year has (29 February passes). */
	public static boolean isValidMonthDay(String mmdd) {
		if (mmdd == null || !mmdd.matches("\\d{4}"))
			return false;
		int month = Integer.parseInt(mmdd.substring(0, 2));
		int day = Integer.parseInt(mmdd.substring(2));
		final int[] days = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		return month >= 1 && month <= 12 && day >= 1 && day <= days[month - 1];
	}

	/**
	 * Key/value pairs as a Bundle; the key's first letter gives the type: s String, i int, l long,
	 * b boolean, a byte[].
	 */
	public static Bundle toBundle(Object... keyValues) {
		Bundle bundle = new Bundle();
		if (keyValues == null)
			return bundle;
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			String key = (String) keyValues[i];
			Object value = keyValues[i + 1];
			switch (key.isEmpty() ? ' ' : key.charAt(0)) {
			case 'i':
				bundle.putInt(key, ((Number) value).intValue());
				break;
			case 'l':
				bundle.putLong(key, ((Number) value).longValue());
				break;
			case 'b':
				bundle.putBoolean(key, (Boolean) value);
				break;
			case 'a':
				bundle.putByteArray(key, (byte[]) value);
				break;
			default:
				bundle.putString(key, value == null ? null : value.toString());
			}
		}
		return bundle;
	}

	/** An Android system property (android.os.SystemProperties), or "" when it cannot be read. */
	public static String getProperty(String name) {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			return (String) get.invoke(null, name);
		} catch (Exception e) {
			return "";
		}
	}

	public static void pause(int ms) {
		SystemClock.sleep(ms);
	}

	public static void sleep(long ms) {
		SystemClock.sleep(ms);
	}
}
