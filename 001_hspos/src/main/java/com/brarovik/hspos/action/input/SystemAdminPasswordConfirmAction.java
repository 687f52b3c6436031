/*
 * Second entry of the new password from SystemAdminNewPasswordAction: it must equal
 * appState.tempPassword before termCfg slot 9 is overwritten, and a mismatch returns 0 with an
 * error shown.
 */
package com.brarovik.hspos.action.input;

public class SystemAdminPasswordConfirmAction extends PromptAction
{
    private final static String className = SystemAdminPasswordConfirmAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        super.showInput(true, className, "\u8bf7\u518d\u4e00\u6b21\u8f93\u51658\u4f4d\u7cfb\u7edf\u7ba1\u7406\u5458\u65b0\u5bc6\u7801:", 8, 8, 2064);
    }

    @Override
    public int onEnter(String data)
    {
        int action = 3;
        if (!data.equals(appState.tempPassword))
        {
            this.setUIDispData("\u4e24\u6b21\u5bc6\u7801\u8f93\u5165\u4e0d\u4e00\u81f4");
            action = 0;
        } else
            termCfg.setString(9, data);
        return action;
    }
}
