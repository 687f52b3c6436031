package com.brarovik.hspos.action.input;

import com.brarovik.hspos.api.EnumTransErrCode;

public class TipAmountAction extends PromptAction
{
    private final static String className = TipAmountAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        super.showInput(true, className, "\u8bf7\u8f93\u5165\u5c0f\u8d39\u91d1\u989d:", 1, 999999999, 784);
    }

    @Override
    public int onEnter(int data)
    {
        int action = 3;

        // The limit is a percentage of the base amount. For example, a base of 10000 at 15 gives
        // 1500: a tip of 1500 passes and 1501 is rejected.
        int tipPercent = termCfg.getInt(21);
        // The product is a double, so a fractional limit such as 100.5 accepts 100 and rejects
        // 101.
        if((appState.transData.getBaseAmount() * (tipPercent/100.0)) < data)
        {
            action = 0;
            this.setUIDispData(EnumTransErrCode.TipOverLimit.getCode());
        }
        else
        {
            appState.transData.setTipAmount(data);
        }

        return action;
    }
}
