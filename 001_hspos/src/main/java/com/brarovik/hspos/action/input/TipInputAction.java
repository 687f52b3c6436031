/*
 * Reads an integer amount and sets it as the transaction amount, then notifies appState through
 * onAmountChanged.
 */
package com.brarovik.hspos.action.input;

import com.brarovik.hspos.api.EnumTransErrCode;

public class TipInputAction extends PromptAction
{
    private final static String className = TipInputAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        String msg;
        if (appState.getTransCode() == 16) msg = "\u8bf7\u8f93\u5165\u8c03\u6574\u540e\u91d1\u989d:";
        else msg = "\u8bf7\u8f93\u5165\u5c0f\u8d39:";

        super.showInput(true, className, msg, 1, 999999999, 784);
    }

    @Override
    public int onEnter(int data)
    {
        int action;
        // Only code 15 treats the entry as a tip, capped at baseAmount times termCfg int 21 over
        // 100 in integer division. With base 2000 and 15 the cap is 300, a tip of 250 stores a
        // total of 2250, and 301 returns 0.
        if(appState.getTransCode() == 15)
        {
            int tipPercent = termCfg.getInt(21);
            if((appState.transData.getBaseAmount() * tipPercent)/100 < data)
            {
                action = 0;
                this.setUIDispData(EnumTransErrCode.TipOverLimit.getCode());
                return action;
            }

            appState.transData.setTipAmount(data);
            data += appState.transData.getBaseAmount();
        }
        appState.transData.setTransAmount(data);
        appState.onAmountChanged();

        action = 3;
        return action;
    }
}
