/*
 * Holds a 4-character new password in appState.tempPassword for OperatorPasswordConfirmAction,
 * which compares the second entry with it before writing the operator record.
 */
package com.brarovik.hspos.action.input;

public class OperatorNewPasswordAction extends PromptAction
{
    private final static String className = OperatorNewPasswordAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        super.showInput(true, className, "\u8bf7\u8f93\u51654\u4f4d\u64cd\u4f5c\u5458\u65b0\u5bc6\u7801:", 4, 4, 2064);
    }

    @Override
    public int onEnter(String data)
    {
        appState.tempPassword = data;
        return 3;
    }
}
