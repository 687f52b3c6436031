/*
 * Holds one code and the ordered tag list returned for it.
 */
package com.brarovik.hspos.emv;

class StepTags
{
	int code;
	int[] tags;

	StepTags(int code, int... tags)
	{
		this.code = code;
		this.tags = tags;
	}
}
