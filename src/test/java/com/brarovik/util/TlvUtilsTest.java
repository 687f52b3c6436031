/*
 * Builds a TLV buffer of three two-byte tags and checks what TlvUtils.findValue returns. It must
 * return each value, and null both for an absent tag and for a value cut short.
 */
package com.brarovik.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class TlvUtilsTest {

	@Test
	public void findsValuesByTagWithLongLengths() {
		byte[] modulus = new byte[129];
		// Sets the value's last byte, so any value that ends early differs.
		modulus[128] = 0x77;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x9F, 0x06, 4, (byte) 0xA0, 0, 0, 0x03}, 0, 7);
		// Length byte 0x81 means one more length byte follows, here 129, so the value runs past
		// 127 bytes.
		out.write(new byte[] {(byte) 0xDF, 0x02, (byte) 0x81, (byte) 129}, 0, 4);
		out.write(modulus, 0, modulus.length);
		out.write(new byte[] {(byte) 0xDF, 0x04, 1, 3}, 0, 4);
		byte[] tlv = out.toByteArray();

		assertArrayEquals(new byte[] {(byte) 0xA0, 0, 0, 0x03}, TlvUtils.findValue(tlv, new byte[] {(byte) 0x9F, 0x06}));
		assertArrayEquals(modulus, TlvUtils.findValue(tlv, new byte[] {(byte) 0xDF, 0x02}));
		assertArrayEquals(new byte[] {3}, TlvUtils.findValue(tlv, new byte[] {(byte) 0xDF, 0x04}));
		assertNull(TlvUtils.findValue(tlv, new byte[] {(byte) 0xDF, 0x05}));
		// a value cut short is not returned
		assertNull(TlvUtils.findValue(Arrays.copyOf(tlv, tlv.length - 1), new byte[] {(byte) 0xDF, 0x04}));
	}
}
