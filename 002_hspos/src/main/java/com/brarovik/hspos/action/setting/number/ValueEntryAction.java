/*
 * Shared flow for numeric settings. startWithValue shows the value from the subclass's
 * getCurrentValue. onEnter passes a changed entry to each resolve hook in turn and stops at the
 * first one that does not return the -2147483647 sentinel.
 */
package com.brarovik.hspos.action.setting.number;

import com.brarovik.hspos.action.setting.RequestAction;

public abstract class ValueEntryAction extends RequestAction
{

	public ValueEntryAction()
	{
		super();
	}

	public void startWithDefaultLimit(boolean inheritHint, String titleText, String infoText, String hintText, int minLimit, int maxLimit)
	{
		startWithValue(inheritHint, titleText, infoText, hintText, minLimit, maxLimit, 272);

	}

	public void startWithValue(boolean inheritTitle, String titleText, String infoText, String hintText, int minLimit, int maxLimit, int inputType)
	{
		String defText = Integer.toString(getCurrentValue());
		// A null hint is replaced by the current value. Otherwise the current value is added to
		// the info text, so "调用模式:" with a current value of 0 becomes "调用模式: 0".
		if(hintText == null)
		{
			hintText = defText;
		}
		else
		{
			infoText += " " + defText;
		}
		super.startRequest(true, titleText, infoText, hintText, defText, minLimit, maxLimit, inputType);

	}

	protected abstract int getCurrentValue();

	// -2147483647 means the value was not handled
	protected int resolveByInt(int value)
	{
		return -2147483647;
	}

	protected int resolveByByte(byte value)
	{
		return -2147483647;
	}

	protected int resolveByFlag(boolean flag)
	{
		return -2147483647;
	}

	@Override
	public int onEnter(int value)
	{
		int iNext = -2147483647;

		if(value != getCurrentValue())
		{
			if(-2147483647 == (iNext = resolveByInt(value)))
			{
				// The byte hook sees only the low 8 bits, so an entry of 300 arrives as 44.
				if(-2147483647 == (iNext = resolveByByte((byte)value)))
				{
					iNext = resolveByFlag(value != 0);
				}
			}
		}

		return iNext;
	}

}
