package com.brarovik.hspos.action.input;

public class CardholderNameAction extends PromptAction
{
    private final static String className = CardholderNameAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        // minLen 0, but a blank entry still reaches onEnter unless the base class intercepts it.
        // Either way the name field is overwritten.
        super.showInput(true, className, "\u8bf7\u8f93\u5165\u6301\u5361\u4eba\u59d3\u540d:", 0, 30, 240);
    }

    @Override
    public int onEnter(String data)
    {
        appState.transData.setCardholderName(data);
        return 3;
    }
}
