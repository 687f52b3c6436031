package com.brarovik.hspos.action.input;

public class Cvn2Action extends PromptAction
{
    private final static String className = Cvn2Action.class.getSimpleName();

    @Override
    public void onCreate()
    {
        // Exactly three characters, stored as entered.
        super.showInput(true, className, "\u8bf7\u8f93\u5165CVN2:", 3, 3, 16);
    }

    @Override
    public int onEnter(String data)
    {
        appState.transData.setCvn2(data);
        return 3;
    }
}
