/*
 * Runs a sale from the main menu through Controller's message bus and watches BusinessFlow move
 * forward. A main-looper callback collects the screen Bundles of message 102010. The button
 * message 201040 starts the flow, whose action codes must equal EmvFlowRouter.tagsFor(1). The
 * input message 201020 carries an amount as lValue and moves the flow from index 1 to the step
 * with id 12. waitUntil lets the looper run between checks, so each check sees the flow only after
 * the queued messages have run.
 */
package com.brarovik.hspos.emv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brarovik.hspos.R;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.controller.Controller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A sale started from the main menu's button runs its steps in EmvFlowRouter's order, driven by
 * the controller's messages, up to the card step.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessFlowTest {
	private final List<Bundle> screens = new ArrayList<>();

	@Test
	public void saleFromMenuRunsItsStepsUpToTheCardStep() throws Exception {
		PosApplication app = PosApplication.getInstance();
		// Operator 01 is made the current PIN, and secondary switch 0 is set, so the sale passes
		// its start checks.
		app.setPin("01");
		app.terminalParams.setSecondarySwitch(0, true); // signed in with the host
		Controller.addOutboxHandler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 102010)
					screens.add(new Bundle((Bundle) msg.obj));
				return true;
			}
		}, 2000);

		Controller.notifyOutboxHandlers(201040, 10, R.id.bMain_Sale);
		// step 0 (2, card info) has no card yet and passes on to 11, the amount
		assertEquals("TransAmountAction", nextScreen().getString("sTag"));
		final BusinessFlow sale = Controller.business;
		assertEquals(1, sale.getTransType());
		assertArrayEquals(EmvFlowRouter.tagsFor(1), sale.actionCodes);
		assertEquals(1, sale.actionIndex);

		Bundle amount = new Bundle();
		amount.putLong("lValue", 100);
		Controller.notifyOutboxHandlers(201020, amount);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sale.action != null && sale.action.getId() == 12;
			}
		});
		assertEquals(2, sale.actionIndex);
		// The amount entered as lValue 100 is stored on the live record.
		assertEquals(100, app.trans.getAmount());
	}

	private Bundle nextScreen() throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !screens.isEmpty();
			}
		});
		return screens.remove(0);
	}

	/**
	 * Polls up to 500 times, about five seconds, running the queued main-looper messages each
	 * round, and fails with "timed out" if the condition never holds.
	 */
	private static void waitUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.call());
	}
}
