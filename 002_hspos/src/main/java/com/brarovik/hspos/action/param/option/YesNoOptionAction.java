package com.brarovik.hspos.action.param.option;

import com.brarovik.util.ArrayUtil;
import com.brarovik.hspos.action.setting.number.ValueEntryAction;

/**
 * Yes/no options, each held in one secondary switch (group 1) of the settings.
 */
public class YesNoOptionAction extends ValueEntryAction
{
	private static final String TAG = YesNoOptionAction.class.getSimpleName();

	// records of: action id, secondary switch index
	private int[] values = { 4155, 52, 4170, 62, 4250, 80, 4260, 54, 4320, 90,
	        4330, 22, 4390, 71, 4400, 64, 4450, 70, 4460, 36, 4510, 95 };

	// label per record
	private String[] labels = { "是否支持营销活动:", "是否打印英文:", "是否保持长连接:", "是否输入营销手机号:", "授权方式全部可选:",
	        "是否上送终端状态:", "是否二次签到:", "使用默认签购单抬头:", "是否使用单一密钥索引:", "是否支持电子现金:", "是否支持小费:" };

	private int currentIndex = 0;

	@Override
	public void onCreate()
	{
		int iPos = ArrayUtil.findIndex(getId(), 2, values);
		if(iPos < 0)
		{
			skipAction();
		}
		else
		{
			// Set before startWithValue, which reads the current value.
			currentIndex = iPos + 1;
			super.startWithValue(true, TAG, labels[iPos / 2], "0-否 1-是", 0, 1, 272);
		}
	}

	@Override
	protected int getCurrentValue()
	{
		return termCfg.isSecondarySwitchOn(values[currentIndex]) ? 1 : 0;
	}

	@Override
	protected int resolveByFlag(boolean flag)
	{
		termCfg.setSecondarySwitch(values[currentIndex], flag);
		return 3;
	}
}
