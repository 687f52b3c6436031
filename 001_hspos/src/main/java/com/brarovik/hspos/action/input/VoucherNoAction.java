/*
 * Asks for the original trace number unless the transaction already has one, and stores a positive
 * entry with setOrigTraceNo.
 */
package com.brarovik.hspos.action.input;

public class VoucherNoAction extends PromptAction
{
    private final static String className = VoucherNoAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        if (appState.transData.hasOrigTraceNo())
            super.skipAction();
        else
            super.showInput(true, className, "\u8bf7\u8f93\u5165\u539f\u51ed\u8bc1\u53f7:", 1, 6, 16);
    }

    @Override
    public int onEnter(int data)
    {
        int action = 3;
        // Zero or a negative value returns 0 with an error shown and stores nothing.
        if (data > 0)
            appState.transData.setOrigTraceNo(data);
        else
        {
            action = 0;
            this.setUIDispData("\u51ed\u8bc1\u53f7\u5fc5\u987b\u5927\u4e8e0");
        }
        return action;
    }
}
