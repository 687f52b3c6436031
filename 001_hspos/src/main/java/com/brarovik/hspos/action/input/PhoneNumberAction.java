/*
 * Optionally collects an 11-character phone number, sets it as the transaction's notify phone and
 * persists the transaction through transDao.
 */
package com.brarovik.hspos.action.input;

import android.text.TextUtils;

public class PhoneNumberAction extends EmptyInputAction
{
    private final static String className = PhoneNumberAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        // The prompt appears only when termCfg flags 52 and 54 are set, phone notify is enabled,
        // no phone is stored yet and the notify flag is not negative.
        if (termCfg.getBoolean(52)
                && termCfg.getBoolean(54)
                && appState.isPhoneNotifyEnabled()
                && TextUtils.isEmpty(appState.transData.getNotifyPhone())
                && appState.transData.getNotifyFlag() >= 0)
        {
            super.showInput(true, className, "\u8bf7\u8f93\u5165\u624b\u673a\u53f7:", 0, 11, 16);
        } else
            super.skipAction();
    }

    @Override
    public int onEnter(String data)
    {
        // An entry of 1 to 10 characters returns 4 and saves nothing.
        int action = 4;
        if (data.length() == 11)
        {
            appState.transData.setNotifyPhone(data);

            appState.transDao.update(appState.transData);
            action = 3;
        }
        return action;
    }

    @Override
    public int onBack()
    {
        return 3;
    }

    @Override
    public int onCancel()
    {
        return 3;
    }
}
