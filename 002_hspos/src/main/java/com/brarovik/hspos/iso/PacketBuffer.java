/*
 * Holds a packet as a 2048-byte array with one cursor, plus a 128-entry table of field-present
 * flags. put and get, and their write and read aliases, copy bytes at the cursor and advance it.
 * buildBitmap turns the flags into the 8-byte bitmap kept at offset 15 of the packet.
 */
package com.brarovik.hspos.iso;

import com.brarovik.hspos.bank.DefaultBytes;
import com.brarovik.util.ArrayUtil;

public class PacketBuffer implements DefaultBytes {
	protected byte[] buffer = new byte[2048];
	/**
	 * One cursor serves both reading and writing; it is a short, so setPosition takes a short.
	 */
	protected short position;

	protected byte[] bitmap = new byte[128];
	protected BufferItem[] fields;
	// the names IsoPackager uses for the field flags and the field table
	protected final byte[] fieldPresent = bitmap;
	protected final FieldDef[] fieldTable = fields;

	public PacketBuffer() {
		position = 0;
	}

	public void put(byte[] input, int offset, int len) {
		// System.arraycopy throws if len runs past the 2048 bytes; the cursor then stays where it
		// was.
		System.arraycopy(input, offset, buffer, position, len);
		position += len;
	}

	public void get(byte[] output, int offset, int len) {
		System.arraycopy(buffer, position, output, offset, len);
		position += len;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void setPosition(short p) {
		position = p;
	}

	/**
	 * Zeroes only the field flags; the packet bytes and the cursor stay.
	 */
	public void clear() {
		ArrayUtil.fill((byte) 0, bitmap);
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Flag j sets bit j+1 counted from the top bit of byte 15, so that top bit is always clear and
	 * only flags 0 to 62 are used; for example, bitmap[2] non-zero gives mask 0x10 in byte 15.
	 * setLastBit forces the lowest bit of byte 22, the 64th bit.
	 */
	public void buildBitmap(boolean setLastBit) {
		// packs the field flags into the 8 bitmap bytes at offset 15
		int j = -1;
		for (int i = 0; i < 8; i++) {
			int v = 0;
			for (int c = 0, mask = 1 << 7; c < 8; c++, j++, mask >>>= 1) {
				if (0 <= j && bitmap[j] != 0)
					v |= mask;
			}
			buffer[15 + i] = (byte) (v & 0xFF);
		}
		if (setLastBit) {
			buffer[22] |= 0x01;
		}
	}

	public void write(byte[] input, int offset, int len) {
		put(input, offset, len);
	}

	public void read(byte[] output, int offset, int len) {
		get(output, offset, len);
	}

	public void reset() {
		clear();
	}

	public int getLength() {
		return getPosition();
	}

	public void setHasMac(boolean hasMac) {
		buildBitmap(hasMac);
	}
}
