package com.brarovik.hspos.action.input;

import com.brarovik.util.FormatUtil;

/**
 * A blank entry is accepted through EmptyInputAction and never reaches isValidExpiry.
 */
public class CardExpiryAction extends EmptyInputAction
{
    private final static String className = CardExpiryAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        // The prompt is shown only when the expiry mode is 1.
        if (appState.transData.getExpiryMode() == 1)
            super.showInput(true, className, "\u8bf7\u8f93\u5165\u5361\u6709\u6548\u671f\uff08\u5e74\u5e74\u6708\u6708\uff09:", 0, 4, 16);
        else
            super.skipAction();
    }

    @Override
    public int onEnter(String data)
    {
        int action = 3;
        // A non-blank entry must pass FormatUtil.isValidExpiry. Otherwise the method returns 0
        // with a message.
        if (FormatUtil.isValidExpiry(data))
            appState.transData.setExpiryDate((data));
        else
        {
            action = 0;
            this.setUIDispData("\u4f4d\u6570\u4e0d\u8db34\u4f4d\uff0c\u6216\u683c\u5f0f\u9519\u8bef. \u8bf7\u91cd\u8f93");
        }

        return action;
    }
}
