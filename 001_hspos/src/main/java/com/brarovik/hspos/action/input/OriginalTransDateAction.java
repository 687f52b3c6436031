package com.brarovik.hspos.action.input;

import com.brarovik.util.FormatUtil;

public class OriginalTransDateAction extends PromptAction
{
    private final static String className = OriginalTransDateAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        // Exactly four characters, checked by FormatUtil.isValidMonthDay before they are stored.
        super.showInput(true, className, "\u8bf7\u8f93\u5165\u539f\u4ea4\u6613\u65e5\u671f(\u6708\u6708\u65e5\u65e5):", 4, 4, 16);
    }

    @Override
    public int onEnter(String data)
    {
        int action = 3;

        if (FormatUtil.isValidMonthDay(data))
            appState.transData.setOrigTransDate(data);
        else
        {
            action = 0;
            this.setUIDispData("\u683c\u5f0f\u9519\u8bef");
        }

        return action;
    }
}
