/*
 * Loads CAPK entries into the kernel. prepare requests download type 1 under ISO code 71.
 * resetTable clears both the capk table and the kernel's CAPK list. loadItem adds one entry per
 * call. ListLoadStep.checkState decides when reset and each load happen.
 */
package com.brarovik.hspos.emv.flow;

import android.text.TextUtils;

import com.brarovik.hspos.service.EMVFunction;

public class CapkLoadStep extends ListLoadStep
{
	@Override
	protected void prepare(boolean refresh, boolean allowRepeat, int transType, int appTransType, int isoCode)
	{
		// Same setup as AidLoadStep, with ISO code 71.
		super.prepare(false, false, transType, transType, 71);
		context.transData.setDownloadRequest((byte) 1, 0);
	}

	@Override
	protected void resetTable()
	{
		context.dbHelper.clearTable(context.database, "capk");
		EMVFunction.emv_capkparam_clear();
	}

	@Override
	protected void loadItem()
	{
		// An entry with an empty or null key is skipped, so nothing is loaded or added to the
		// kernel for it.
		if (!TextUtils.isEmpty(context.capkParam.getKey()))
		{
			context.capkLoader.load(context.capkParam);
			byte[] capk = context.capkParam.toBytes();
			EMVFunction.emv_capkparam_add(capk, capk.length);
		}
	}
}
