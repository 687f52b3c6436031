/*
 * Compares the entry with appState.tempPassword rather than a stored record, so a caller must put
 * the current password there first; a mismatch returns 0.
 */
package com.brarovik.hspos.action.input;

public class OperatorOldPasswordAction extends PromptAction
{
    private final static String className = OperatorOldPasswordAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        int maxLen = 4;
        // The maximum length rises to 8 for codes 201 and 202 and to 6 for code 210, while the
        // minimum stays 4.
        if (appState.getTransCode() == 201 || appState.getTransCode() == 202)
            maxLen = 8;
        else if (appState.getTransCode() == 210)
            maxLen = 6;

        super.showInput(true, className, "\u8bf7\u8f93\u5165\u64cd\u4f5c\u5458\u539f\u5bc6\u7801:", 4, maxLen, 2064);
    }

    @Override
    public int onEnter(String data)
    {
        int action = 3;
        if (!data.equals(appState.tempPassword))
        {
            this.setUIDispData("\u5bc6\u7801\u9519");
            action = 0;
        }

        return action;
    }
}
