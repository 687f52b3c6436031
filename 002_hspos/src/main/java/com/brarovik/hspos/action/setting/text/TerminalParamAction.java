package com.brarovik.hspos.action.setting.text;

import com.brarovik.util.ArrayUtil;

public class TerminalParamAction extends TextEntryAction
{
	private static final String TAG = TerminalParamAction.class.getSimpleName();

	// records of: action id, config key, min, max, input type
	private int[] values = new int[] { 4180, 3, 0, 30, 5168,
	        4190, 4, 0, 30, 5168,
	        4490, 2, 8, 8, 4208,
	        4290, 1, 15, 15, 4208,
	        4300, 0, 1, 30, 4336,
	        4410, 6, 1, 30, 4336,
	        4520, 5, 10, 10, 4112 };

	// label and hint per record
	private String[] labels = new String[] { "服务器IP:", null, "备份服务器IP:", null, "请输入终端编号:", null,
	        "请输入商户编号:", null, "请输入商户名称:", null, "请输入签购单抬头:", null,
	        "设置 TPDU:", null, };

	public TerminalParamAction()
	{
		super();
	}

	@Override
	public void onCreate()
	{
		int iPos = -1;

		// This uses the same record layout as NumberParamAction. Example: id 4520 gives iPos 30,
		// config key 5, and labelPos 12, "设置 TPDU:".
		if((iPos = ArrayUtil.findIndex(getId(), 5, values)) < 0)
		{
			skipAction();
		}
		else
		{
			// This must be set before startWithInput, because getDefaultValue reads
			// values[currentIndex].
			currentIndex = iPos + 1;
			int labelPos = iPos / 5 * 2;
			super.startWithInput(true, TAG, labels[labelPos], labels[labelPos + 1], values[iPos + 2], values[iPos + 3], values[iPos + 4]);
		}
	}

	private int currentIndex = 0;

	@Override
	protected String getDefaultValue()
	{
		return termCfg.getString(values[currentIndex]);
	}

	@Override
	protected int resolveByString(String value)
	{
		String errorText = null;

		switch(getId())
		{
		// Merchant and terminal ids are stored through appState.termInfo and return early,
		// skipping termCfg.
		case 4290: // merchant id is stored through the app state
			appState.termInfo.setMerchantId(value);
			return 3;
		case 4300:
			// The name sets this flag and is then stored in termCfg like the other values.
			appState.merchantNameChanged = true;
			break;
		case 4490: // terminal id is stored through the app state
			appState.termInfo.setTerminalId(value);
			return 3;
		case 4520:
			// A TPDU not starting with "60" shows the message, returns 4 and is not stored.
			errorText = value.startsWith("60") ? null : "TPDU前两位必须是60";
			break;
		}

		if(errorText != null)
		{
			setUIDispData(errorText);
			return 4;
		}

		termCfg.setString(values[currentIndex], value);

		return 3;
	}
}
