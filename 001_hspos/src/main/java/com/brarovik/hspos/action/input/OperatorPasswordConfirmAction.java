/*
 * Confirms a new operator password against appState.tempPassword and, on a match, writes it for
 * the operator held in appState.operatorNo.
 */
package com.brarovik.hspos.action.input;

import com.brarovik.hspos.db.Operator;

public class OperatorPasswordConfirmAction extends PromptAction
{
    private final static String className = OperatorPasswordConfirmAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        super.showInput(true, className, "\u8bf7\u518d\u4e00\u6b21\u8f93\u51654\u4f4d\u64cd\u4f5c\u5458\u65b0\u5bc6\u7801:", 4, 4, 2064);
    }

    @Override
    public int onEnter(String data)
    {
        int action = 3;
        if (!data.equals(appState.tempPassword))
        {
            // A mismatch returns 2, unlike the 0 returned by the other confirm actions here, and
            // changes nothing.
            action = 2;
            this.setUIDispData("\u4e24\u6b21\u5bc6\u7801\u8f93\u5165\u4e0d\u4e00\u81f4");
        } else
        {
            Operator operator = new Operator(appState.operatorNo, appState.tempPassword);
            // Transaction type 214 inserts a new record and 212 updates one; other types write
            // nothing, but the operator list is still reloaded.
            if (appState.transData.getTransType() == 214)
                appState.operatorDao.insert(operator);
            else if (appState.transData.getTransType() == 212)
                appState.operatorDao.update(operator);

            appState.operators = appState.operatorDao.getAll(false);
        }

        return action;
    }
}
