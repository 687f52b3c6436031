package com.brarovik.hspos.action.input;

public class InstallmentCountAction extends PromptAction
{
    private final static String className = InstallmentCountAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        // One and 99 are passed as the min and max bounds. The value is stored without further
        // checks.
        super.showInput(true, className, "\u8bf7\u8f93\u5165\u5206\u671f\u671f\u6570:", 1, 99, 272);
    }

    @Override
    public int onEnter(int data)
    {
        appState.transData.setInstallments(data);
        return 3;
    }
}
