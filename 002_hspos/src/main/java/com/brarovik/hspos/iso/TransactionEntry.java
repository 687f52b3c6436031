package com.brarovik.hspos.iso;

/**
 * One row of TransactionTable: a transaction code with its message type and processing code, both
 * kept as ASCII digits for HexUtils.packBcd.
 */
public class TransactionEntry {
	public final int id;
	public final byte[] messageType;
	public final byte[] processCode;

	public TransactionEntry(int id, String messageType, String processCode) {
		this.id = id;
		this.messageType = messageType.getBytes();
		this.processCode = processCode.getBytes();
	}
}
