package com.brarovik.hspos.emv.flow;

import com.brarovik.hspos.emv.BusinessFlow;
import com.brarovik.jni.EMVKernelInterface;
import com.brarovik.util.ArrayUtil;

public class EmvKernelStep extends BusinessFlow
{
	@Override
	public void next()
	{
		// Step 0: if the action is 12, 3370 or 3350 and the entry mode is 5, -104 or 7, jump to
		// the 2810 action. Otherwise advance one index. A match at index 0 is ignored because of
		// the test next > 0.
		if (step == 0)
		{
			if ((actionCodes[actionIndex] == 12
					|| actionCodes[actionIndex] == 3370
					|| actionCodes[actionIndex] == 3350)
				&& (context.transData.getEntryMode() == 5
					|| context.transData.getEntryMode() == -104
					|| context.transData.getEntryMode() == 7))
			{
	            int next = findNext(2810, false);
	            if (next > 0)
	            {
	            	actionIndex = next;
	    			doAction(actionIndex);
	    			return;
	            }
			}
			// A card not read from its chip has been online before 2810: it leaves out the chip
			// path's steps up to that path's own online step 13.
			int chipPath = findNext(2810, false);
			if (actionCodes[actionIndex] == 13 && chipPath > 0
					&& context.transData.getEntryMode() != 5
					&& context.transData.getEntryMode() != -104
					&& context.transData.getEntryMode() != 7
					&& ArrayUtil.indexOf(13, 1, actionCodes, chipPath) > 0)
			{
				actionIndex = ArrayUtil.indexOf(13, 1, actionCodes, chipPath);
			}
			checkAndRun(++actionIndex, FLAG_CHECK, FLAG_RESULT);
		}
		else if (step == 1 || step == 2)
		{
			// Steps 1 and 2 both run the 2810 action.
			runAction(2810, false);
		}
	}

	@Override
	public void cancelBusiness()
	{
		// Resets the kernel's transaction state before the base cancel runs.
		EMVKernelInterface.emv_trans_initialize();
		super.cancelBusiness();
	}
}
