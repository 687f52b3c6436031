package com.brarovik.hspos.action.input;

public class OriginalTerminalNoAction extends PromptAction
{
    private final static String className = OriginalTerminalNoAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        // The terminal number is exactly 8 characters and is stored without further checks.
        super.showInput(true, className, "\u8bf7\u8f93\u5165\u539f\u7ec8\u7aef\u53f7:", 8, 8, 16);
    }

    @Override
    public int onEnter(String data)
    {
        appState.transData.setOrigTerminalId(data);
        return 3;
    }
}
