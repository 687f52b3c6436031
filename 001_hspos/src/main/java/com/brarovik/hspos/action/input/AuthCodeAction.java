/*
 * Prompts for a code, stores the entry through setAuthOrgCode and returns 3.
 */
package com.brarovik.hspos.action.input;

public class AuthCodeAction extends PromptAction
{
    private final static String className = AuthCodeAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        // The prompt is skipped only for transaction code 9 with an auth type other than 1;
        // otherwise exactly 11 characters are required.
        if (appState.transData.getAuthType() == 1 || appState.getTransCode() != 9)
            super.showInput(true, className, "\u8bf7\u8f93\u5165\u6388\u6743\u673a\u6784\u4ee3\u7801:", 11, 11, 16);
        else
            super.skipAction();
    }

    @Override
    public int onEnter(String data)
    {
        appState.transData.setAuthOrgCode(data);
        return 3;
    }
}
