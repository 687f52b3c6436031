/*
 * Collects the auth code, skipping the prompt when the transaction does not call for it or a value
 * is already waiting.
 */
package com.brarovik.hspos.action.input;

import android.text.TextUtils;

import com.brarovik.util.FieldPadder;

public class AuthPasswordAction extends PromptAction
{
    private final static String className = AuthPasswordAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        int minLen = 1;
        int maxLen = 6;

        // Code 9 with auth type 2 skips the prompt and stores nothing.
        if (appState.transData.getAuthType() == 2 && appState.getTransCode() == 9)
        {
            super.skipAction();
            return;
        }
        else if(appState.getTransCode() == 75)
        {
            // For code 75, a value waiting in extraInfo slot 19 becomes the auth code and the slot
            // is cleared, so it is used once.
            if(!TextUtils.isEmpty(appState.extraInfo.get(19)))
            {
                appState.transData.setAuthCode(appState.extraInfo.get(19));
                appState.extraInfo.set(19, "");
                super.skipAction();
                return;
            }

            // Code 75 otherwise accepts 6 to 20 characters instead of 1 to 6.
            minLen = 6;
            maxLen = 20;
        }

        super.showInput(true, className, "\u8bf7\u8f93\u5165\u6388\u6743\u7801:", minLen, maxLen, 112);
    }

    @Override
    public int onEnter(String data)
    {
        // Entries shorter than 6 go through FieldPadder.pad with length 6. Longer code-75 entries
        // are stored as they are.
        if (data.length() < 6)
            data = FieldPadder.pad(data, 6);
        appState.transData.setAuthCode(data);

        return 3;
    }
}
