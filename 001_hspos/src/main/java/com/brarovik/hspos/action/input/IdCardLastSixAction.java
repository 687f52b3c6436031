/*
 * Asks for up to six characters and stores them as the transaction's ID number only when exactly
 * six are entered.
 */
package com.brarovik.hspos.action.input;

public class IdCardLastSixAction extends EmptyInputAction
{
    private final static String className = IdCardLastSixAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        int minLen = 6;
        // Codes 26 and 34 lower the minimum to 0 so the entry may be left blank.
        if (appState.getTransCode() == 26 || appState.getTransCode() == 34)
            minLen = 0;

        super.showInput(true, className, "\u8bf7\u8f93\u5165\u8eab\u4efd\u8bc1\u53f7\u540e\u516d\u4f4d:", minLen, 6, 112);
    }

    @Override
    public int onEnter(String data)
    {
        // An entry of 1 to 5 characters returns 4 and stores nothing.
        int action = 4;
        if (data.length() == 6)
        {
            appState.transData.setIdNumber(data);
            action = 3;
        }

        return action;
    }
}
