/*
 * Sends a single-entry input request for setting actions: startRequest first runs the base
 * Action's onCreate with the reset flag, then sendRequest packs the title, texts, default value,
 * limits and input type into a FragmentArgs bundle for the controller.
 */
package com.brarovik.hspos.action.setting;

import com.brarovik.hspos.action.Action;
import com.brarovik.hspos.ui.fragment.FragmentArgs;

public class RequestAction extends Action
{

	public RequestAction()
	{
		super();
	}

	public void startRequest(boolean resetState, String titileText, String infoText, String hintText, String defaultText, int minLimit, int maxLimit, int inputType)
	{
		super.onCreate(resetState);

		sendRequest(titileText, infoText, hintText, defaultText, minLimit, maxLimit, inputType);
	}

	protected void sendRequest(String titileText, String infoText, String hintText, String defaultText, int minLimit, int maxLimit, int inputType)
	{
		sendRequestToController(102010, 1, -1, FragmentArgs.getBundle(titileText, getTitle(), getTransType(), infoText, hintText, defaultText,
		        minLimit, maxLimit, inputType));
	}

}
