package com.brarovik.hspos.iso;

/** The packet buffer's name for a field format. */
public class BufferItem extends FieldDef {
	public BufferItem(int format, int length) {
		super(format, length);
	}
}
