package com.brarovik.hspos.iso;

/**
 * Format of one ISO 8583 field as IsoPackager.setField and saveField read it: 0 fixed binary
 * (length in bits), 4 fixed BCD (length in digits), 5 LLVAR BCD, 6 LLLVAR BCD, 8/12 fixed bytes,
 * 13 LLVAR bytes, 10/14 LLLVAR bytes (length prefixes in BCD).
 */
public class FieldDef {
	public final int format;
	public final int length;

	public FieldDef(int format, int length) {
		this.format = format;
		this.length = length;
	}
}
