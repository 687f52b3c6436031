/*
 * Picks the transaction switch items for one group id and hands them to the inherited toggle
 * sequence, which startToggles starts.
 */
package com.brarovik.hspos.action.setting.toggle.trans;

import com.brarovik.util.ArrayUtil;

public class ToggleGroupAction extends TransToggleAction
{
	private static final String TAG = ToggleGroupAction.class.getSimpleName();

	private int[] groupIds = new int[] { 210, 220, 230, 240, 250, 260, 270, 280 };

	// switch items per group id
	private int[][] groupItems = new int[][] {
	        { 1, 13, 3, 0, 4, 5, 7, 6, 8, 9, 10 },
	        { 35, 39, 40, 37, 38, 36 },
	        { 17, 18 },
	        { 46, 47, 48, 49, 50, 51, 53, 52, 54 },
	        { 20, 21, 22, 23 },
	        { 24, 25 },
	        { 26, 27, 28, 29, 30, 31, 33, 32 },
	        { 42, 44 } };

	public ToggleGroupAction()
	{
		super();
	}

	@Override
	public void onCreate()
	{
		super.startToggles(TAG);
	}

	@Override
	public int[] loadItems()
	{
		int[] sequence = null;
		int iPos = -1;

		// An unknown id yields an empty item list. Id 230, for example, is at index 2 and gives
		// items 17 and 18.
		if((iPos = ArrayUtil.indexOf(getId(), groupIds)) < 0)
		{
			sequence = new int[]{};
		}
		else
		{
			// The stored row array itself is returned.
			sequence = groupItems[iPos];
		}

		return sequence;
	}

}
