/*
 * Shared flow for text settings. The start methods send a request whose default text comes from
 * getDefaultValue. onEnter hands a changed entry first to onSkip and then to the subclass's
 * resolveByString. An entry equal to the current value returns the -2147483647 sentinel and
 * reaches neither.
 */
package com.brarovik.hspos.action.setting.text;

import android.text.TextUtils;

import com.brarovik.hspos.action.setting.RequestAction;
import com.brarovik.hspos.ui.fragment.FragmentArgs;

public class TextEntryAction extends RequestAction
{

	public TextEntryAction()
	{
		super();
	}

	public void startWithDefaultValue(boolean inheritTitle, String titleText, String infoText, int minLimit, int maxLimit, int inputType)
	{
		String defaultText = getDefaultValue();

		// The current value serves as both the hint and the default.
		startRequest(inheritTitle, titleText, infoText, defaultText, defaultText, minLimit, maxLimit, inputType);
	}

	public void startWithInput(boolean inheritHint, String titileText, String infoText, String hintText, int minLimit, int maxLimit, int inputType)
	{
		startRequest(inheritHint, titileText, infoText, hintText, getDefaultValue(), minLimit, maxLimit, inputType);
	}

	@Override
	public void startRequest(boolean resetState, String titileText, String infoText, String hintText, String defaultText, int minLimit, int maxLimit, int inputType)
	{
		super.onCreate(resetState);

		sendRequest(titileText, infoText, hintText, defaultText, minLimit, maxLimit, inputType);
	}

	@Override
	protected void sendRequest(String titileText, String infoText, String hintText, String defaultText, int minLimit, int maxLimit, int inputType)
	{
		// An empty or null hint falls back to the default. So a record with a null hint, such as
		// terminal id 4490, shows the stored value as its hint.
		if(TextUtils.isEmpty(hintText))
		{
			hintText = defaultText;
		}

		sendRequestToController(102010, 1, -1, FragmentArgs.getBundle(titileText, getTitle(), getTransType(), infoText, hintText, defaultText,
		        minLimit, maxLimit, inputType));
	}

	protected String getDefaultValue()
	{
		return "";
	}

	// -2147483647 means the value was not handled
	protected int resolveByString(String value)
	{
		return -2147483647;
	}

	@Override
	public int onEnter(String value)
	{
		int iNext = -2147483647;
		String defaultValue = getDefaultValue();

		if(!value.equals(defaultValue))
		{
			// resolveByString is asked only when onSkip returns the sentinel.
			if(-2147483647 == (iNext = onSkip(value)))
			{
				iNext = resolveByString(value);
			}
		}

		return iNext;
	}

}
