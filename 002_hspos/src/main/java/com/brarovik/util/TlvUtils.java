package com.brarovik.util;

import java.util.Arrays;

/**
 * Lookup in BER-TLV data.
 */
public final class TlvUtils {
	private TlvUtils() {
	}

	/**
	 * The value of the first element with the given tag at the top level of tlv, or null. Tags run
	 * on while the first byte's low five bits are all set and then while bit 8 is set; lengths are
	 * one byte, or 0x81/0x82 followed by one or two.
	 */
	public static byte[] findValue(byte[] tlv, byte[] tag) {
		int i = 0;
		while (i < tlv.length) {
			int tagStart = i;
			if ((tlv[i++] & 0x1F) == 0x1F) {
				while (i < tlv.length && (tlv[i] & 0x80) != 0)
					i++;
				i++;
			}
			if (i >= tlv.length)
				return null;
			int tagEnd = i;
			int len = tlv[i++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				for (int k = 0; k < n && i < tlv.length; k++)
					len = (len << 8) | (tlv[i++] & 0xFF);
			}
			if (i + len > tlv.length)
				return null;
			if (Arrays.equals(Arrays.copyOfRange(tlv, tagStart, tagEnd), tag))
				return Arrays.copyOfRange(tlv, i, i + len);
			i += len;
		}
		return null;
	}
}
