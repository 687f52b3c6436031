/*
 * Holds one code and its tag list for TagMapping lookups.
 */
package com.brarovik.hspos.emv;

class TagMapEntry
{
	int code;
	int[] tags;

	TagMapEntry(int code, int... tags)
	{
		this.code = code;
		this.tags = tags;
	}
}
