package com.brarovik.hspos.db;

/**
 * What the batch totals read from a recorded transaction (Trans is one).
 */
public interface TransRecord {
	boolean hasFlag(int bit);

	String getCardOrg();

	int getTransType();

	int getAmount();

	int getOriginalAmount();

	int getExtraAmount();
}
