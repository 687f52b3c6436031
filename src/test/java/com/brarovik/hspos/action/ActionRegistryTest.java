package com.brarovik.hspos.action;

import static org.junit.Assert.assertNotNull;

import com.brarovik.hspos.emv.EmvFlowRouter;
import com.brarovik.hspos.emv.TagMapping;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every step a flow lists, and every step the flows start by id, has an action that can be made.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionRegistryTest {
	@Test
	public void everyStepOfEveryFlowHasItsAction() {
		for (int code = -1; code < 300; code++) {
			int[] steps = EmvFlowRouter.tagsFor(code);
			if (steps != null) {
				for (int id : steps)
					assertNotNull("flow " + code + " step " + id, ActionRegistry.findAction(id));
			}
			for (int id : TagMapping.tagsFor(code))
				assertNotNull("EMV steps of " + code + ": " + id, ActionRegistry.findAction(id));
		}
		// started by id: idle screen, EMV step and its sub-steps, result, card removal, error
		for (int id : new int[] { 1620, 2810, 3550, 1460, 1490, 3850, 3310, 3820 })
			assertNotNull("step " + id, ActionRegistry.findAction(id));
	}
}
