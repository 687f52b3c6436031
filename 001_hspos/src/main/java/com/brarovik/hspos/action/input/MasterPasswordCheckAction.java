/*
 * Checks a 6-character entry against the password in termCfg slot 7, unless the transaction data
 * says the master check has already passed.
 */
package com.brarovik.hspos.action.input;

public class MasterPasswordCheckAction extends PromptAction
{
    private final static String className = MasterPasswordCheckAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        if (appState.transData.isMasterChecked())
            super.skipAction();
        else
            super.showInput(true, className, "\u8bf7\u8f93\u5165\u4e3b\u7ba1\u5bc6\u7801:", 6, 6, 2064);
    }

    @Override
    public int onEnter(String data)
    {
        int action = 3;
        // A mismatch shows an error and returns 0; a match returns 3.
        if (!data.equals(termCfg.getString(7)))
        {
            this.setUIDispData("\u5bc6\u7801\u9519");
            action = 0;
        }

        return action;
    }
}
