/*
 * Second entry of a new password: it is compared with appState.tempPassword, which
 * MasterNewPasswordAction filled, and saved to termCfg slot 7 only when both match.
 */
package com.brarovik.hspos.action.input;

public class MasterPasswordConfirmAction extends PromptAction
{
    private final static String className = MasterPasswordConfirmAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        super.showInput(true, className, "\u8bf7\u518d\u4e00\u6b21\u8f93\u51656\u4f4d\u4e3b\u7ba1\u65b0\u5bc6\u7801:", 6, 6, 2064);
    }

    @Override
    public int onEnter(String data)
    {
        int action = 3;
        // On a mismatch nothing is saved, and 0 is returned with an error shown.
        if (!data.equals(appState.tempPassword))
        {
            this.setUIDispData("\u4e24\u6b21\u5bc6\u7801\u8f93\u5165\u4e0d\u4e00\u81f4");
            action = 0;
        } else
        {
            termCfg.setString(7, data);
        }

        return action;
    }
}
