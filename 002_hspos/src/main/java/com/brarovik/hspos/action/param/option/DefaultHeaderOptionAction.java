package com.brarovik.hspos.action.param.option;

/**
 * The option before the receipt header (4410): its row is in YesNoOptionAction's table.
 */
public class DefaultHeaderOptionAction extends YesNoOptionAction
{
}
