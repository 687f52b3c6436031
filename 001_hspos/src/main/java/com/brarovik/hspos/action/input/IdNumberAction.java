/*
 * Prompts for an ID number of 1 to 30 characters and stores it unchanged in the transaction data,
 * returning 3.
 */
package com.brarovik.hspos.action.input;

public class IdNumberAction extends PromptAction
{
    private final static String className = IdNumberAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        super.showInput(true, className, "\u8bf7\u8f93\u5165\u8bc1\u4ef6\u53f7:", 1, 30, 112);
    }

    @Override
    public int onEnter(String data)
    {
        appState.transData.setIdNumber(data);
        return 3;
    }
}
