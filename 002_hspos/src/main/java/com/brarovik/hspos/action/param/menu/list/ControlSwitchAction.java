/*
 * loadItems finds the action id in listIds and returns that row of listItems, keeping the row's
 * position in listPos for getItemTitle; an unknown id gives an empty list.
 */
package com.brarovik.hspos.action.param.menu.list;

import com.brarovik.util.ArrayUtil;
import com.brarovik.hspos.action.setting.toggle.ToggleSequenceAction;

/**
 * PIN (400), card (410) and settlement (420) control: steps through secondary switches (group 1).
 */
public class ControlSwitchAction extends ToggleSequenceAction
{
	private static final String TAG = ControlSwitchAction.class.getSimpleName();

	private int[] listIds = { 400, 410, 420 };

	// switch items per list id, and their titles
	private int[][] listItems = { { 32, 33, 34, 35 }, { 24, 26 }, { 42, 44 } };
	/**
	 * Rows line up with listItems: itemTitles[i][j] names switch listItems[i][j].
	 */
	private String[][] itemTitles = {
	        { "消费撤销是否输密", "预授权撤销是否输密", "预授权完成撤销是否输密", "预授权完成请求是否输密" },
	        { "消费撤销是否刷卡", "预授权完成撤销是否刷卡" },
	        { "结算后自动签退", "结算时打印明细" } };

	private int listPos = 0;

	@Override
	public void onCreate()
	{
		startSequence(TAG, "1-是 0-否", 1);
	}

	@Override
	public int[] loadItems()
	{
		listPos = ArrayUtil.indexOf(getId(), listIds);
		return (listPos < 0) ? new int[]{} : listItems[listPos];
	}

	@Override
	public String getItemTitle(int position)
	{
		// Relies on loadItems having set listPos first; before that it is 0, list 400.
		return itemTitles[listPos][position];
	}
}
