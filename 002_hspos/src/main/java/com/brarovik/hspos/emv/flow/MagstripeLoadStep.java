package com.brarovik.hspos.emv.flow;

/**
 * Flow of the codes EmvFlowRouter routes here, the magstripe loads 42 and 44: a chip card read
 * jumps to the EMV step as in EmvKernelStep. The record starts as code 41, so the first online step
 * asks the host for the rechargeable amount; RechargeConfirmAction then puts the load's own code
 * back for the load itself.
 */
public class MagstripeLoadStep extends EmvKernelStep
{
	@Override
	protected void prepare(boolean refresh, boolean allowRepeat, int transType, int appTransType, int isoCode)
	{
		super.prepare(refresh, allowRepeat, transType, appTransType, 41);
	}
}
