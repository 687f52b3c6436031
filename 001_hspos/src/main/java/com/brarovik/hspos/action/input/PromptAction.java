package com.brarovik.hspos.action.input;

import com.brarovik.hspos.action.Action;
import com.brarovik.hspos.request.input.InputRequest;

/**
 * Base for the single-field prompt steps. Subclasses call showInput from onCreate and receive the
 * entry through an onEnter override.
 */
public class PromptAction extends Action
{
    public void showInput(boolean startup, String callbackInputType, String prompt, int minLen, int maxLen, int inputType)
    {
        // This runs before getTitle and getTransType are read, so a setTransType made earlier in a
        // subclass's onCreate reaches the request.
        super.onCreate(startup);
        InputRequest requestInput = InputRequest.create(callbackInputType, getTitle(), getTransType(), prompt, minLen, maxLen, inputType);
        sendRequestToController(102010, 0, -1, requestInput);
    }
}
