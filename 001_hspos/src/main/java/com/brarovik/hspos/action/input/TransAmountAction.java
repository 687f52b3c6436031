package com.brarovik.hspos.action.input;

import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.hspos.service.EMVFunction;
import com.brarovik.jni.EMVKernelInterface;
import com.brarovik.util.FormatUtil;
import com.brarovik.util.StringUtil;

public class TransAmountAction extends PromptAction
{
    private final static String className = TransAmountAction.class.getSimpleName();

    @Override
    public void onCreate()
    {
        // The prompt is skipped when the amount is already known.
        if (appState.transData.hasAmount())
            super.skipAction();
        else
            super.showInput(true, className, "\u8bf7\u8f93\u5165\u4ea4\u6613\u91d1\u989d:", 1, 999999999, 784);
    }

    @Override
    public int onEnter(int data)
    {
        int action = 3;
        int transType = appState.getTransCode();
        long rechargeable = appState.transData.getRechargeableAmount();

        // The amount is stored before the recharge check, so a rejected entry stays in transData
        // until it is entered again.
        appState.transData.setTransAmount(data);
        // The recharge cap applies to codes 42 and 44 only when a positive rechargeable amount
        // exists. Otherwise those codes fall through to the EMV and refund branch.
        if ((transType == 42 || transType == 44) && rechargeable > 0)
        {
            if (data > rechargeable)
            {
                action = 0;
                this.setUIDispData("\u5145\u503c\u91d1\u989d\u4e0d\u80fd\u5927\u4e8e\u53ef\u5145\u91d1\u989d\n" + FormatUtil.formatAmount(rechargeable));
            }
        } else
        {
            // Codes 1 and 35 always pass the amount to the EMV kernel. Other codes do so only when
            // the transaction is already EMV.
            boolean needEmv = (transType == 1) || (transType == 35);
            if (needEmv || appState.transData.isEmvTrans(true))
            {
                EMVFunction.setEMVTransAmount(data);

                if (needEmv)
                {
                    EMVKernelInterface.emv_set_force_online(0);
                    // 9A: 交易日期(YYMMDD), 9F21: 交易时间
                    byte[] date = StringUtil.hexToBytes(appState.transData.getTransYear().substring(2, 4) + appState.transData.getTransDate());
                    // Tag 154 is 0x9A and tag 40737 is 0x9F21. Both values are 3 bytes.
                    EMVKernelInterface.emv_set_tag_data(154, date, 3);
                    EMVKernelInterface.emv_set_tag_data(40737, StringUtil.hexToBytes(appState.transData.getTransTime()), 3);
                }
            }

            // The refund-type codes are capped by config int 15. Going over returns 5 and sets
            // RefundOverLimit instead of showing a message.
            if ((transType == 3 || transType == 23 || transType == 19 ||
                    transType == 28 || transType == 36) && data > termCfg.getInt(15))
            {
                action = 5;
                appState.setErrorCode(EnumTransErrCode.RefundOverLimit.getCode());
            } else if (transType == 9)
                appState.onAmountChanged();
        }

        return action;
    }
}
