package com.brarovik.hspos.action.input;

import android.os.Bundle;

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

    @Override
    public int onEnter(Bundle bundle)
    {
        // The children override onEnter(String), which bypasses onSkip, so a blank entry is
        // routed to onEmpty here.
        int action = (bundle != null && bundle.containsKey("sValue")) ? onSkip(bundle.getString("sValue")) : INVALID_RET;
        return action != INVALID_RET ? action : super.onEnter(bundle);
    }
}
