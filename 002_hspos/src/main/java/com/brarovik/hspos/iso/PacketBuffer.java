package com.brarovik.hspos.iso;

import com.brarovik.hspos.bank.DefaultBytes;
import com.brarovik.util.ArrayUtil;

/**
 * Fixed 2048-byte packet buffer with a short cursor that put and get advance. Overrunning the
 * array throws from arraycopy.
 */
public class PacketBuffer implements DefaultBytes {
	protected byte[] buffer = new byte[2048];
	protected short position;

	protected byte[] bitmap = new byte[128];
	protected FieldDef[] fieldTable;

	public PacketBuffer() {
		position = 0;
	}

	public void write(byte[] input, int offset, int len) {
		System.arraycopy(input, offset, buffer, position, len);
		position += len;
	}

	public void read(byte[] output, int offset, int len) {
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
	 * Only the field flags are zeroed; buffer contents and position stay.
	 */
	public void reset() {
		ArrayUtil.fill((byte) 0, bitmap);
	}

	public int getLength() {
		return position;
	}

	public void setHasMac(boolean setLastBit) {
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
			// Forces the same bit that bitmap[62] sets.
			buffer[22] |= 0x01;
		}
	}
}
