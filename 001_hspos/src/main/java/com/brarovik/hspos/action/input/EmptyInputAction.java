package com.brarovik.hspos.action.input;

/**
 * Parent for prompts that allow a blank entry. onEmpty returns 3, the same value onEnter returns
 * on success.
 */
public class EmptyInputAction extends PromptAction
{
    @Override
    protected int onEmpty()
    {
        return 3;
    }
}
