/*
 * Holds a 6-character new password in appState.tempPassword, which MasterPasswordConfirmAction
 * compares with its own entry before saving to termCfg slot 7.
 */
package com.brarovik.hspos.action.input;

public class MasterNewPasswordAction extends PromptAction
{
    private final static String className = MasterNewPasswordAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        super.showInput(true, className, "\u8bf7\u8f93\u51656\u4f4d\u4e3b\u7ba1\u65b0\u5bc6\u7801:", 6, 6, 2064);
    }

    @Override
    public int onEnter(String data)
    {
        appState.tempPassword = data;
        return 3;
    }
}
