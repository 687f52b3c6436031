/*
 * Compares an 8-character entry with the password in termCfg slot 9, returning 3 on a match and 0
 * with an error shown otherwise.
 */
package com.brarovik.hspos.action.input;

public class SystemAdminPasswordCheckAction extends PromptAction
{
    private final static String className = SystemAdminPasswordCheckAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        super.showInput(true, className, "\u8bf7\u8f93\u5165\u7cfb\u7edf\u7ba1\u7406\u5458\u5bc6\u7801:", 8, 8, 2064);
    }

    @Override
    public int onEnter(String data)
    {
        int action = 3;
        if (!data.equals(termCfg.getString(9)))
        {
            this.setUIDispData("\u5bc6\u7801\u9519");
            action = 0;
        }

        return action;
    }
}
