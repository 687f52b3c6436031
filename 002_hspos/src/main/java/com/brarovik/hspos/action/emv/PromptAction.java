/*
 * Base class for the prompt actions. showPrompt runs Action.onCreate(showTitle) and then sends the
 * lines. sendPrompt posts them to the controller as request 102010, while setUiPrompt sets the
 * display data directly, which callbacks use to redraw. Both build the same line bundle from tag,
 * title and transaction type.
 */
package com.brarovik.hspos.action.emv;

import com.brarovik.hspos.action.Action;
import com.brarovik.hspos.ui.fragment.FragmentArgs;

/**
 * <p>
 * <b>PromptAction</b> - Base action that shows lines of text on the display<br>
 * </p>
 */

public class PromptAction extends Action {

	public void showPrompt(boolean showTitle, String title, String... lines) {
		super.onCreate(showTitle);
		sendPrompt(title, lines);
	}

	protected void sendPrompt(String title, String... lines) {
		sendRequestToController(102010, 2, -1,
				FragmentArgs.lineBundle(title, getTitle(), getTransType(), lines));
	}

	protected void setUiPrompt(String title, String... lines) {
		setUIDispData(FragmentArgs.lineBundle(title, getTitle(), getTransType(), lines));
	}
}
