/*
 * Pairs a flow class with its codes and caches one created handler.
 */
package com.brarovik.hspos.emv;

class HandlerEntry
{
	Class type;
	int[] codes;
	BusinessFlow handler;

	HandlerEntry(Class type, int... codes)
	{
		this.type = type;
		this.codes = codes;
	}
}
