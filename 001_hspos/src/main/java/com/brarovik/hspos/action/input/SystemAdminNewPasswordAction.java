/*
 * Holds an 8-character new password in appState.tempPassword, where
 * SystemAdminPasswordConfirmAction compares it with a second entry before writing termCfg slot 9.
 */
package com.brarovik.hspos.action.input;

public class SystemAdminNewPasswordAction extends PromptAction
{
    private final static String className = SystemAdminNewPasswordAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        super.showInput(true, className, "\u8bf7\u8f93\u51658\u4f4d\u7cfb\u7edf\u7ba1\u7406\u5458\u65b0\u5bc6\u7801:", 8, 8, 2064);
    }

    @Override
    public int onEnter(String data)
    {
        appState.tempPassword = data;
        return 3;
    }
}
