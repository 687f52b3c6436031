package com.brarovik.hspos.action.setting.toggle.trans;

import com.brarovik.hspos.action.setting.toggle.ToggleSequenceAction;
import com.brarovik.hspos.emv.TransTypeInfo;
import com.brarovik.hspos.emv.TransactionTypes;

/**
 * Steps through the per-transaction switches (group 0, the switches BusinessFlow.validate reads);
 * each item is a transaction code, shown under its name.
 */
public abstract class TransToggleAction extends ToggleSequenceAction
{
	public void startToggles(String titleText)
	{
		startSequence(titleText, "1-支持 0-不支持", 0);
	}

	@Override
	public String getItemTitle(int position)
	{
		TransTypeInfo info = TransactionTypes.findByCode(items[position]);
		return (info == null) ? super.getItemTitle(position) : info.name;
	}
}
