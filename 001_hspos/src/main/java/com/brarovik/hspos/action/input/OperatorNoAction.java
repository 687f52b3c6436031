/*
 * Reads a two-character operator number and validates it according to the transaction code; any
 * error message chosen turns the result from 3 into 0 and is displayed. Depending on the code,
 * onEnter may record the number in appState.operatorNo or delete that operator.
 */
package com.brarovik.hspos.action.input;

public class OperatorNoAction extends PromptAction
{
    private final static String className = OperatorNoAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        boolean startup = true;
        // Codes 135 and 136 call showInput with startup false; on a locked terminal the
        // transaction type is set first.
        if (appState.getTransCode() == 135 || appState.getTransCode() == 136)
        {
            startup = false;
            if (appState.terminalLocked)
                this.setTransType("\u7ec8\u7aef\u89e3\u9501");
            else if (appState.getTransCode() == 136)
            {
                // For code 136 on an unlocked terminal, the business is marked finished and the
                // signed-in operator is forgotten before prompting.
                business.setFinished(true);
                appState.setPin("");
            }
        }

        super.showInput(startup, className, "\u8bf7\u8f93\u5165\u64cd\u4f5c\u5458\u53f7:", 2, 2, 16);
    }

    @Override
    public int onEnter(String data)
    {
        int action = 3;

        // getOperatorType returning 1 marks an ordinary number; any other type skips
        // operatorExists, which leaves isExist true.
        boolean notExceptional = (1 == appState.getOperatorType(data));
        boolean isExist = !notExceptional || appState.operatorExists(data);
        String message = null;

        switch (appState.getTransCode())
        {
            // Code 214 needs an ordinary, unused number and fewer than 20 stored operators before
            // the number is kept in operatorNo.
            case 214:
                if (!notExceptional)
                    message = "\u64cd\u4f5c\u5458\u53f7\u4e0d\u80fd\u662f00\u621699";
                else if (isExist)
                    message = "\u64cd\u4f5c\u5458\u5df2\u5b58\u5728";
                else if (appState.operators.size() >= 20)
                    message = "\u64cd\u4f5c\u5458\u5df2\u6ee1";
                else
                    appState.operatorNo = data;
                break;

            case 216:
                if (!notExceptional)
                    message = "\u64cd\u4f5c\u5458\u53f7\u4e0d\u80fd\u662f00\u621699";
                else if (!isExist)
                    message = "\u64cd\u4f5c\u5458\u4e0d\u5b58\u5728";
                else
                {
                    // Reloading after removal keeps appState.operators in step with the store,
                    // which the 20-operator check relies on.
                    appState.operatorDao.remove(data);
                    appState.operators = appState.operatorDao.getAll(false);
                }
                break;

            case 135:
            case 136:
                // Non-ordinary numbers are accepted without lookup; ordinary ones must exist and,
                // on a locked terminal, must equal lockedOperatorNo.
                if (!notExceptional)
                    appState.operatorNo = data;
                else if (!isExist)
                    message = "\u64cd\u4f5c\u5458\u4e0d\u5b58\u5728";
                else if (appState.terminalLocked && !data.equals(appState.lockedOperatorNo))
                    message = "\u5df2\u9501\u5b9a\uff0c\u4e0d\u662f\u539f\u64cd\u4f5c\u5458";
                else
                    appState.operatorNo = data;
                break;

            // Other codes only validate the number and store nothing.
            default:
                if (!notExceptional)
                    message = "\u64cd\u4f5c\u5458\u53f7\u4e0d\u80fd\u662f00\u621699";
                else if (!isExist)
                    message = "\u64cd\u4f5c\u5458\u4e0d\u5b58\u5728";
        }

        if (message != null)
        {
            action = 0;
            this.setUIDispData(message);
        }

        return action;
    }
}
