/*
 * Base for list downloads. next steps through actions one index at a time once past index 0. At
 * index 0, it runs the action whose index checkState returns. Under type 71, a flag of '1' or '3'
 * clears the table and switches to type 69. Type 69 then loads one item per call until the loaded
 * count reaches the total.
 */
package com.brarovik.hspos.emv.flow;

import com.brarovik.hspos.emv.BusinessFlow;

public class ListLoadStep extends BusinessFlow
{
	@Override
	protected boolean canStart()
	{
		return true;
	}

	@Override
	public void next()
	{
		if (actionIndex != 0)
		{
			checkAndRun(actionIndex + 1, FLAG_CHECK, FLAG_RESULT);
		}
		else
		{
			int state = checkState();
			if (-1 != state)
			{
				doAction(state);
			}
		}
	}

	protected int checkState()
	{
		int next = 0;
		switch (context.transData.getTransType())
		{
			case 69:
			{
				boolean loadItem = true;
				if (context.transData.getLoadedCount() >= context.transData.getTotalCount())
				{
					// Once all items are counted as loaded, a flag equal to 0 ends loading with
					// result 1; any other flag is set to 0, and one more item is loaded.
					if (context.transData.getDownloadFlag() == 0)
					{
						loadItem = false;
						next++;
					}
					else
					{
						context.transData.setDownloadFlag((byte) 0);
					}
				}
				if (loadItem)
				{
					loadItem();
				}
				break;
			}
			case 71:
			{
				if (context.transData.getDownloadFlag() == '1' || context.transData.getDownloadFlag() == '3')
				{
					resetTable();
					context.transData.setTransType(69);
				}
				else if (context.transData.getDownloadFlag() == '0')
				{
					next++;
				}
				break;
			}
			default:
			{
				// Any other transaction type returns -1, which makes next() run no action.
				next = -1;
			}
		}
		return next;
	}

	protected void resetTable()
	{
	}

	protected void loadItem()
	{
	}
}
