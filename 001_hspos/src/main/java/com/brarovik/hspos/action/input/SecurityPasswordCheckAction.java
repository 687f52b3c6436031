/*
 * Checks an 8-character entry against termCfg slot 8. For code 162, a correct entry also copies
 * the transaction's merchant and terminal IDs into termCfg slots 1 and 2 and sets
 * terminalInfoChanged.
 */
package com.brarovik.hspos.action.input;

public class SecurityPasswordCheckAction extends PromptAction
{
    private final static String className = SecurityPasswordCheckAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        // For code 162 the prompt appears only if a 15-character merchant ID or an 8-character
        // terminal ID differs from termCfg; otherwise nothing is checked or saved.
        if (appState.getTransCode() != 162
                || ((appState.transData.getMerchantId().length() == 15 && !appState.transData.getMerchantId().equals(termCfg.getString(1))) ||
                (appState.transData.getTerminalId().length() == 8 && !appState.transData.getTerminalId().equals(termCfg.getString(2)))))
            super.showInput(true, className, "\u8bf7\u8f93\u5165\u5b89\u5168\u5bc6\u7801:", 8, 8, 2064);
        else
            super.skipAction();
    }

    @Override
    public int onEnter(String data)
    {
        int action = 3;
        if (!termCfg.getString(8).equals(data))
        {
            this.setUIDispData("\u5b89\u5168\u5bc6\u7801\u9519");
            action = 0;
        }
        else if (appState.getTransCode() == 162)
        {
            termCfg.setString(1, appState.transData.getMerchantId());
            termCfg.setString(2, appState.transData.getTerminalId());
            appState.terminalInfoChanged = true;
        }
        return action;
    }
}
