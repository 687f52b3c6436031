/*
 * Overrides dispatch for step values 0 and 1 only; any other step does nothing. In step 0, next
 * becomes the current action index, the action is built, and onCreate runs only when a non-null
 * action results. In step 1, the action runs through runAction(next, false). cardStep is compared
 * with the index only.
 */
package com.brarovik.hspos.emv.flow;

import com.brarovik.hspos.action.ActionRegistry;
import com.brarovik.hspos.action.input.CardSwipeAction;

public class ActionRoutingStep extends EmvKernelStep
{
	protected void dispatch(int next, int cardStep)
	{
		switch (step)
		{
			case 0:
			{
			    actionIndex = next;
			    // At cardStep with config 22 set, a CardSwipeAction replaces the registry lookup.
			    if ((actionIndex == cardStep) && config.isSecondarySwitchOn(22))
				{
			        try
					{
			          action = CardSwipeAction.class.newInstance();
			        }
					catch (InstantiationException e)
			        {
			          e.printStackTrace();
			        }
					catch (IllegalAccessException e)
			        {
			          e.printStackTrace();
			        }
				}
			    else
			    {
			        action = ActionRegistry.findAction(actionCodes[actionIndex]);
				}
			    if (action != null)
			    {
			    	action.onCreate(this);
			    }
			    break;
			}
			case 1:
			{
				runAction(next, false);
				break;
			}
		}
	}
}
