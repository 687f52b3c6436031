/*
 * Prompts for an 11-character mobile number and stores it in the transaction data only when all 11
 * were entered.
 */
package com.brarovik.hspos.action.input;

public class MobileNoAction extends EmptyInputAction
{
    private final static String className = MobileNoAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        int minLen = 11;
        // Codes 26, 29 and 34 allow an empty or short entry.
        if (appState.getTransCode() == 26 || appState.getTransCode() == 29 || appState.getTransCode() == 34)
            minLen = 0;

        super.showInput(true, className, "\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u7801:", minLen, 11, 16);
    }

    @Override
    public int onEnter(String data)
    {

        // A shorter entry is not stored and returns 4.
        int action = 4;
        if (data.length() == 11)
        {
            appState.transData.setMobileNo(data);
            action = 3;
        }

        return action;
    }
}
