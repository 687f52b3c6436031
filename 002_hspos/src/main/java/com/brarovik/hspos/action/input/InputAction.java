/*
 * Base class for this package's prompts. showInputPrompt runs the parent onCreate first, then
 * sends request 102010 with the tag, title, transaction type, message, length bounds and input
 * mode.
 */
package com.brarovik.hspos.action.input;

import com.brarovik.hspos.action.Action;
import com.brarovik.hspos.ui.fragment.FragmentArgs;

public class InputAction extends Action {
    public void showInputPrompt(boolean lastActionAskInput, String promptTag, String promptMsg, int minLen, int maxLen, int inputMode) {
        super.onCreate(lastActionAskInput);
        sendRequestToController(102010, 0, -1, FragmentArgs.inputBundle(promptTag, getTitle(), getTransType(), promptMsg, minLen, maxLen, inputMode));
    }
}
