/*
 * Steps through a list of on/off items, each a bit in one config section. startSequence loads the
 * item ids and shows the first one, onEnter writes a changed bit and moves forward, and onBack
 * moves back. position and currentState carry the current step between calls.
 */
package com.brarovik.hspos.action.setting.toggle;

import com.brarovik.hspos.action.setting.number.ValueEntryAction;

public abstract class ToggleSequenceAction extends ValueEntryAction
{

	protected int[] items;
	private int itemCount;
	private int sectionId;
	private int position;
	private int currentState;
	private String title;
	private String subtitle;

	public ToggleSequenceAction()
	{
		super();
	}

	public void startSequence(String titleText, String infoText, int configSectionId)
	{
		title = titleText;
		subtitle = infoText;

		sectionId = configSectionId;
		items = loadItems();
		itemCount = items.length;
		position = 0;

		// With no items, nothing is shown and the action is skipped.
		if(!advance(0))
		{
			skipAction();
		}
	}

	@Override
	public int onBack()
	{
		return advance(-1) ? 4 : 1;
	}

	@Override
	public int onEnter(int value)
	{
		int iNext = -2147483647;

		if(value != currentState)
		{
			iNext = applyItem(position, value != 0);
		}

		// Example with three items at position 2: advance(1) moves to 3, shows nothing and returns
		// false, so the result is 1.
		return ((iNext == 4) || advance(1)) ? 4 : 1;
	}

	public boolean advance(int direction)
	{
		boolean bChanged = false;

		// position moves even when the new value is out of range, so a failed step back from 0
		// leaves it at -1.
		position += direction;

		if((position >= 0) && (itemCount > position))
		{
			int itemId = items[position];

			currentState = termCfg.getBit(sectionId, itemId) ? 1 : 0;
			String currentValue = Integer.toString(currentState);

			String infoText = getItemTitle(position) + ": " + currentValue;

			sendRequest(title, infoText, subtitle, currentValue, 0, 1, 272);

			setTimer(true);

			bChanged = true;
		}

		return bChanged;
	}

	@Override
	public int getCurrentValue()
	{
		return currentState;
	}

	public int applyItem(int position, boolean state)
	{
		termCfg.setBit(sectionId, items[position], state);

		return 3;
	}

	public String getItemTitle(int position)
	{
		return "<未知交易>";
	}

	public abstract int[] loadItems();

}
