/*
 * Passes its arguments unchanged to showInputPrompt, so subclasses can call a public showInput.
 */
package com.brarovik.hspos.action.input;

public class PromptAction extends InputAction
{
    public void showInput(boolean startup, String callbackInputType, String prompt, int minLen, int maxLen, int inputType)
    {
        showInputPrompt(startup, callbackInputType, prompt, minLen, maxLen, inputType);
    }
}
