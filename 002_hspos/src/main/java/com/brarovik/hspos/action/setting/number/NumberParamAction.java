/*
 * Edits one integer terminal setting picked by the action id. onCreate finds the id in a table of
 * five-int records and starts number entry with that record's label, limits and input type.
 * resolveByInt then stores the entered value under the record's config key, or in the app state
 * for the batch number.
 */
package com.brarovik.hspos.action.setting.number;

import com.brarovik.util.ArrayUtil;

public class NumberParamAction extends ValueEntryAction
{
	private static final String TAG = NumberParamAction.class.getSimpleName();

	// records of: action id, config key, min, max, input type
	private int[] values = { 4270, 15, 0, 999999999, 784, 4265, 29, 0, 999999999, 784,
	        4200, 18, 1, 65535, 4368, 4210, 19, 1, 65535, 4368,
	        4470, 20, 1, 999, 4368, 4110, -1, 0, 999999, 272,
	        4140, 12, 1, 9, 272, 4150, 13, 1, 999, 272,
	        4151, 28, 0, 1, 272, 4165, 3, 0, 1, 272,
	        4230, 14, 0, 9, 272, 4280, 16, 1, 1000, 272,
	        4310, 17, 0, 999, 272, 4380, 6, 1, 3, 272,
	        4500, 21, 0, 99, 272, 4530, 22, 1, 999999, 272,
	        4540, 11, 1, 3, 272, 4542, 30, 0, 1, 272,
	};

	// label and hint per record
	private String[] labels = new String[] {
	        "请输入最大退货金额:", null, "请输入最大非接小额免密金额:", null, "服务器端口:", null, "备份服务器端口: ", null, "等待签字输入超时时间(秒)", null,
	        "当前批次号:", null, "通讯重试次数:", null, "通讯等待时间(秒):", null, "非接交易通道开关:", "0-联机借贷记账户优先\n1-电子现金账户优先",
	        "默认交易设置:", "1-消费\u3000 0-预授权", "请输入主密钥索引号(0-9):", null, "最大交易笔数设置:", null,
	        "自动上送累计笔数:", null, "打印联数(1-3):", null, "小费比例:", null,
	        "当前流水号:", null, "交易重发次数设置(1-3):", null, "调用模式:", "0-普通  1-AIDL调用",
	};

	public NumberParamAction()
	{
		super();
	}

	@Override
	public void onCreate()
	{
		int iPos = -1;

		// An id with no record skips the action, and the index found is used as the start of a
		// record.
		if((iPos = ArrayUtil.findIndex(getId(), 5, values)) < 0)
		{
			skipAction();
		}
		else
		{
			currentIndex = iPos + 1;
			// Each five-int record has two labels. For id 4200, found at index 10, the config key
			// is 18, and labelPos 4 gives "服务器端口:" with a null hint.
			int labelPos = iPos / 5 * 2;
			super.startWithValue(true, TAG, labels[labelPos], labels[labelPos + 1], values[iPos + 2], values[iPos + 3], values[iPos + 4]);
		}
	}

	private int currentIndex = 0;

	protected int getCurrentValue()
	{
		switch(getId())
		{
		case 4110: // batch number is held by the app state
			return appState.getBatchInfo().getBatchNo();
		// startWithValue calls this method before the request bundle is built, so the trans type
		// is already set when the bundle is made.
		case 4265:
			setTransType("最大非接小额免密金额设置");
			break;
		case 4270:
			setTransType("最大退货金额设置");
			break;
		}
		return termCfg.getInt(values[currentIndex]);
	}

	@Override
	protected int resolveByInt(int value)
	{
		boolean bCommit = true;

		switch(getId())
		{
		case 4110: // batch number is held by the app state
			bCommit = false;
			appState.getBatchInfo().setBatchNo(value);
			break;
		}

		if(bCommit)
		{
			termCfg.setInt(values[currentIndex], value);
		}

		return 3;
	}

}
