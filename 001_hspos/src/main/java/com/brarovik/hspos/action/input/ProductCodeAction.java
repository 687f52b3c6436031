package com.brarovik.hspos.action.input;

public class ProductCodeAction extends PromptAction
{
    private final static String className = ProductCodeAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        // One to 30 characters, stored without validation.
        super.showInput(true, className, "\u8bf7\u8f93\u5165\u5546\u54c1\u9879\u76ee\u7f16\u7801:", 1, 30, 112);
    }

    @Override
    public int onEnter(String data)
    {
        appState.transData.setProductCode(data);
        return 3;
    }
}
