/*
 * Looks up a tag list by scanning five entries for the code, returning defaultTags, {2}, when none
 * matches; code 37, for example, gives {2, 11}.
 */
package com.brarovik.hspos.emv;

public class TagMapping
{
	public static final int[] defaultTags = new int[] { 2 };

	private static final TagMapEntry[] entries =
	{
		new TagMapEntry(
			17,
			2,
			2250,
			2220,
			3560),
		new TagMapEntry(
			20,
			2,
			11,
			2220),
		new TagMapEntry(
			37,
			2,
			11),
		new TagMapEntry(
			39,
			2,
			11,
			7),
		new TagMapEntry(
			40,
			2,
			11,
			7)
	};

	public static int[] tagsFor(int code)
	{
		int[] tags = defaultTags;
		for (TagMapEntry t : entries)
		{
			if (t.code == code)
			{
				tags = t.tags;
				break;
			}
		}
		return tags;
	}
}
