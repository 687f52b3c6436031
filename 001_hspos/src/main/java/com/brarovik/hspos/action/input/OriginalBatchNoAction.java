package com.brarovik.hspos.action.input;

public class OriginalBatchNoAction extends PromptAction
{
    private final static String className = OriginalBatchNoAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        // One to six digits, stored without a range check, so zero is accepted.
        super.showInput(true, className, "\u8bf7\u8f93\u5165\u539f\u6279\u6b21\u53f7:", 1, 6, 16);
    }

    @Override
    public int onEnter(int data)
    {
        appState.transData.setOrigBatchNo(data);
        return 3;
    }
}
