package com.brarovik.hspos.emv.flow;

import com.brarovik.hspos.service.EMVFunction;

public class AidLoadStep extends ListLoadStep
{
	@Override
	protected void prepare(boolean refresh, boolean allowRepeat, int transType, int appTransType, int isoCode)
	{
		// Ignores the caller's arguments except transType, which is passed as both transType and
		// appTransType, with 71 as the ISO code.
		super.prepare(false, false, transType, transType, 71);
		context.transData.setDownloadRequest((byte) 2, 0);
	}

	@Override
	protected void resetTable()
	{
		// Clears the stored table and the kernel list together so the two stay in step.
		context.dbHelper.clearTable(context.database, "aid");
		EMVFunction.emv_aidparam_clear();
	}

	@Override
	protected void loadItem()
	{
		// load fills aidParam before it is serialized for the kernel.
		context.aidLoader.load(context.aidParam);
		byte[] aid = context.aidParam.toBytes();
		EMVFunction.emv_aidparam_add(aid, aid.length);
	}
}
