package com.brarovik.hspos.emv.flow;

/**
 * Flow of the codes EmvFlowRouter routes here: a chip card read jumps to the EMV step as in EmvKernelStep.
 */
public class PbocSaleStep extends EmvKernelStep
{
}
