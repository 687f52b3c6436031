package com.brarovik.hspos.emv;

/**
 * One row of TransactionTypes: the type code, the condition and message-type codes sent to the
 * host, the Chinese and English names, and the flag bits that PosApplication.isTransFlagSet tests.
 */
public class TransTypeInfo {
	public final int code;
	public final byte conditionCode;
	public final byte messageTypeCode;
	public final String name;
	public final String englishName;
	public final int flags;

	public TransTypeInfo(int code, byte conditionCode, byte messageTypeCode, String name, String englishName, int flags) {
		this.code = code;
		this.conditionCode = conditionCode;
		this.messageTypeCode = messageTypeCode;
		this.name = name;
		this.englishName = englishName;
		this.flags = flags;
	}
}
