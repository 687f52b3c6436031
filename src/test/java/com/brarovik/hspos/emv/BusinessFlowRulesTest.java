package com.brarovik.hspos.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.hspos.emv.flow.EmvKernelStep;
import com.brarovik.hspos.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules a business flow's run rests on: the checks that refuse a start, and the result codes
 * of an action that move the flow.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessFlowRulesTest {
	private final SettingsStore cfg = BusinessFlow.config;

	@Test
	public void startChecksAndResultCodesMoveTheFlow() {
		cfg.setSecondarySwitch(0, true);
		cfg.setPrimarySwitch(1, 1);
		BusinessFlow sale = new EmvKernelStep();

		cfg.setSecondarySwitch(0, false);
		assertRefused(sale, EnumTransErrCode.LoginFirst);
		cfg.setSecondarySwitch(0, true);
		cfg.setInt(16, 0);
		assertRefused(sale, EnumTransErrCode.TransFull);
		cfg.setInt(16, 500);
		cfg.setInt(0, 1);
		assertRefused(sale, EnumTransErrCode.SettleFirst);
		cfg.setInt(0, 0);
		cfg.setPrimarySwitch(1, 0);
		assertRefused(sale, EnumTransErrCode.NotSupport);
		cfg.setPrimarySwitch(1, 1);

		// 2, 11, 12, 2, 7, 13, ...: the card info step has no card and passes on to the amount
		sale.start(1, -1, false);
		assertStep(sale, 1, 11);
		sale.onActionResult(3); // next
		assertStep(sale, 2, 12);
		sale.actionIndex = 5;
		sale.onActionResult(16); // back to the card step
		assertStep(sale, 2, 12);
		sale.onActionResult(2); // the step before
		assertStep(sale, 1, 11);
		sale.actionIndex = 5;
		sale.onActionResult(17); // back to the amount
		assertStep(sale, 1, 11);
		sale.onActionResult(9); // the PIN with no PIN step before: on to the next step
		assertStep(sale, 2, 12);
		// a swiped card that has been online (13) leaves out the chip path's 2810, 2830, 7, 13
		sale.actionIndex = 5;
		BusinessFlow.terminal.trans.setEntryMode((byte) 2);
		sale.onActionResult(3);
		assertTrue(sale.actionIndex > 9);
		sale.onActionResult(1); // user cancel
		assertEquals(-1, sale.getTransType());

		// master key from IC card: first the key card's password
		cfg.setPrimarySwitch(196, 1);
		BusinessFlow keyFromCard = EmvFlowRouter.handlerFor(196);
		keyFromCard.start(196, 233, false);
		assertStep(keyFromCard, 0, 2310);
	}

	private static void assertRefused(BusinessFlow flow, EnumTransErrCode code) {
		flow.start(1, -1, false);
		assertEquals(-1, flow.getTransType());
		assertNull(flow.action);
		// the run ended and its record is cleared, so the check is asked once more
		flow.prepare(true, false, 1, 1, 1);
		assertEquals(code.getCode(), flow.validate(1));
	}

	private static void assertStep(BusinessFlow flow, int index, int code) {
		assertEquals(index, flow.actionIndex);
		assertEquals(code, flow.action.getId());
	}
}
