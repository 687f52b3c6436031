package com.brarovik.hspos.emv.flow;

/**
 * Flow of the codes EmvFlowRouter routes here (pre-authorisation cancel, 5 and 30).
 */
public class PreAuthCancelStep extends ActionRoutingStep
{
}
