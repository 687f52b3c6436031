/*
 * Sets up a blacklist download with ISO code 69 and download request type 3, and empties the
 * blacklist table during prepare. checkState chooses the action that ListLoadStep.next runs from
 * the response's download flag.
 */
package com.brarovik.hspos.emv.flow;

public class BlacklistLoadStep extends ListLoadStep
{
	@Override
	protected void prepare(boolean refresh, boolean allowRepeat, int transType, int appTransType, int isoCode)
	{
		super.prepare(false, false, transType, transType, 69);
		context.transData.setDownloadRequest((byte) 3, 50);
		context.dbHelper.clearTable(context.database, "blacklist");
	}

	@Override
	protected int checkState()
	{
		// Returns 1 when there is no response, or when a type-69 response has flag '0'. Otherwise
		// it returns 0, and a flag of '1' is rewritten to (byte) 48, which is '0'.
		int next = 0;
		if (context.hasResponse())
		{
			if (context.transData.getTransType() == 69)
			{
				if (context.transData.getDownloadFlag() == '0')
				{
					next++;
				}
				else if (context.transData.getDownloadFlag() == '1')
				{
					context.transData.setDownloadFlag((byte) 48);
				}
			}
		}
		else
		{
			next++;
		}
		return next;
	}
}
