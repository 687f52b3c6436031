// Part of the bank host stand-in: one ISO 8583 message as the terminal frames it (TPDU, header, type, bitmap, fields).
package com.brarovik.hspos.host;

import com.brarovik.hspos.iso.DefaultFields;
import com.brarovik.hspos.iso.FieldDef;

import java.io.ByteArrayOutputStream;

final class IsoMessage {
	final byte[] tpdu = new byte[5];
	final byte[] header = new byte[6];
	final byte[] type = new byte[2];
	/** Field values as they stand on the wire after any length prefix. */
	final byte[][] fields = new byte[65][];
	/** Declared lengths of the variable fields: digits for BCD formats, bytes otherwise. */
	final int[] lengths = new int[65];

	static IsoMessage parse(byte[] data, int length) {
		IsoMessage m = new IsoMessage();
		System.arraycopy(data, 0, m.tpdu, 0, 5);
		System.arraycopy(data, 5, m.header, 0, 6);
		System.arraycopy(data, 11, m.type, 0, 2);
		int pos = 21;
		for (int field = 2; field <= 64; field++) {
			if ((data[13 + (field - 1) / 8] & (0x80 >>> ((field - 1) % 8))) == 0) {
				continue;
			}
			FieldDef def = DefaultFields.TABLE[field];
			int declared = def.length;
			int size;
			switch (def.format) {
			case 0: size = def.length / 8; break;
			case 4: size = (def.length + 1) / 2; break;
			case 5: declared = bcd(data[pos++]); size = (declared + 1) / 2; break;
			case 6: declared = bcd(data[pos]) * 100 + bcd(data[pos + 1]); pos += 2; size = (declared + 1) / 2; break;
			case 8: case 12: size = def.length; break;
			case 10: case 14: declared = size = bcd(data[pos]) * 100 + bcd(data[pos + 1]); pos += 2; break;
			case 13: declared = size = bcd(data[pos++]); break;
			default: size = 0; break;
			}
			if (pos + size > length) {
				throw new IllegalArgumentException("field " + field + " runs past the message");
			}
			m.fields[field] = new byte[size];
			System.arraycopy(data, pos, m.fields[field], 0, size);
			m.lengths[field] = declared;
			pos += size;
		}
		return m;
	}

	/** The message without its 2-byte length; a field 64 present is left for the caller to fill. */
	byte[] pack() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tpdu, 0, 5);
		out.write(header, 0, 6);
		out.write(type, 0, 2);
		byte[] bitmap = new byte[8];
		for (int field = 2; field <= 64; field++) {
			if (fields[field] != null) {
				bitmap[(field - 1) / 8] |= (byte) (0x80 >>> ((field - 1) % 8));
			}
		}
		out.write(bitmap, 0, 8);
		for (int field = 2; field <= 64; field++) {
			byte[] value = fields[field];
			if (value == null) {
				continue;
			}
			int n = lengths[field];
			switch (DefaultFields.TABLE[field].format) {
			case 5: case 13: out.write(toBcd(n)); break;
			case 6: case 10: case 14: out.write(toBcd(n / 100)); out.write(toBcd(n % 100)); break;
			default: break;
			}
			out.write(value, 0, value.length);
		}
		return out.toByteArray();
	}

	boolean has(int field) {
		return fields[field] != null;
	}

	String ascii(int field) {
		return fields[field] == null ? "" : new String(fields[field]);
	}

	/** The digits of a BCD field, as many as it declares. */
	String digits(int field) {
		if (fields[field] == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : fields[field]) {
			sb.append(Character.forDigit(b >> 4 & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		int format = DefaultFields.TABLE[field].format;
		int n = format == 5 || format == 6 ? lengths[field] : DefaultFields.TABLE[field].length;
		return sb.substring(0, Math.min(n, sb.length())).toUpperCase();
	}

	void setAscii(int field, String text) {
		fields[field] = text.getBytes();
		lengths[field] = fields[field].length;
	}

	void setBinary(int field, byte[] value) {
		fields[field] = value;
		lengths[field] = value.length;
	}

	/** Digits packed two to a byte, left aligned as the terminal packs them. */
	void setDigits(int field, String digits) {
		byte[] value = new byte[(digits.length() + 1) / 2];
		for (int i = 0; i < digits.length(); i++) {
			value[i / 2] |= (byte) (Character.digit(digits.charAt(i), 16) << (i % 2 == 0 ? 4 : 0));
		}
		fields[field] = value;
		lengths[field] = digits.length();
	}

	void copy(IsoMessage from, int field) {
		fields[field] = from.fields[field];
		lengths[field] = from.lengths[field];
	}

	private static int bcd(byte b) {
		return (b >> 4 & 0xf) * 10 + (b & 0xf);
	}

	private static int toBcd(int n) {
		return n / 10 << 4 | n % 10;
	}
}
