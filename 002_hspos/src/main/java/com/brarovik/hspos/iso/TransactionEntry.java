package com.brarovik.hspos.iso;

/**
 * One row of TransactionTable: a transaction code with its message type and processing code, both
 * kept as ASCII digits for HexUtils.packBcd.
 */
public class TransactionEntry {
	public final int id;
	public final byte[] requestBytes;
	public final byte[] responseBytes;

	public TransactionEntry(int id, String messageType, String processCode) {
		this.id = id;
		this.requestBytes = messageType.getBytes();
		this.responseBytes = processCode.getBytes();
	}
}
