/*
 * Exercises single flow steps by fetching each from ActionRegistry by id, starting it on a
 * recording StepFlow and feeding it input through onEnter, onCancel or the pinpad and printer
 * callbacks. Assertions then read the application state and terminal settings that Action holds as
 * static fields, so each test first sets the switches and record fields a step depends on.
 * StepFlow stands in for flow movement: it counts next() calls and keeps the last failure code,
 * which lets a test tell whether a step skipped itself or failed the flow during onCreate. The
 * save helper puts rows into the transaction table for steps that look up an original or count
 * unsent rows.
 */
package com.brarovik.hspos.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.brarovik.hspos.action.trans.TermAuthAction;
import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.db.Trans;
import com.brarovik.hspos.emv.BusinessFlow;
import com.brarovik.hspos.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The steps of the flows: what each kind of step stores, checks and answers, run through the
 * registry as a flow runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionStepsTest {
	// the objects the steps hold (copied when Action loads)
	private final PosApplication app = Action.appState;
	/**
	 * Settings shared with every step, so a value written here is what the next started step sees.
	 */
	private final SettingsStore cfg = Action.termCfg;
	/**
	 * One recorder serves all steps of a test, so nexts and error accumulate and are compared as
	 * running totals.
	 */
	private final StepFlow flow = new StepFlow();

	/** Records what a step asks of its flow instead of moving a real one. */
	static class StepFlow extends BusinessFlow {
		/**
		 * How often a step moved the flow on, for example by skipping itself inside onCreate.
		 */
		int nexts;
		/**
		 * Last failure code, 0 until a step fails; it is never cleared by the recorder itself.
		 */
		int error;

		@Override
		public void next() {
			nexts++;
		}

		@Override
		public void failWithCode(int code) {
			error = code;
		}
	}

	/**
	 * onCreate runs against the shared recorder, so a step may already call next() or
	 * failWithCode() here before anything is entered.
	 */
	private Action start(int id) {
		Action action = ActionRegistry.findAction(id);
		action.onCreate(flow);
		return action;
	}

	/**
	 * The step reads the typed text from the "sValue" key of the bundle.
	 */
	private static int enter(Action action, String text) {
		Bundle bundle = new Bundle();
		bundle.putString("sValue", text);
		return action.onEnter(bundle);
	}

	/**
	 * The adjust and upload flags written here drive the void step's refusal and the settlement
	 * step's unsent count.
	 */
	private void save(int trace, int type, int amount, int adjustFlag, int uploadFlag) {
		Trans t = new Trans();
		t.setTrace(trace);
		t.setTransType(type);
		t.setTransAmount(amount);
		t.setPan("6222020200112233445");
		t.setTransYear("2026");
		t.setTransDate("1216");
		t.setTransTime("174500");
		t.setAdjustFlag((byte) adjustFlag);
		t.setUploadTransFlag((byte) uploadFlag);
		app.transDao.insert(t);
	}

	@Test
	public void settingStepsStoreWhatIsEntered() {
		assertEquals(3, enter(start(4200), "8000")); // host port
		assertEquals(8000, cfg.getInt(18));

		// Switch 95 is cleared first so the assertion shows the step turned it on.
		cfg.setSecondarySwitch(95, false);
		assertEquals(3, enter(start(4510), "1")); // tip supported
		assertTrue(cfg.isSecondarySwitchOn(95));

		// card control list: one switch per item, and the list ends past its last item
		cfg.setSecondarySwitch(24, false);
		// Item 26 starts on so that answering "0" to the second item visibly turns it off; the
		// first answer returns 4 and the second 1.
		cfg.setSecondarySwitch(26, true);
		Action cards = start(410);
		assertEquals(4, enter(cards, "1"));
		assertEquals(1, enter(cards, "0"));
		assertTrue(cfg.isSecondarySwitchOn(24));
		assertFalse(cfg.isSecondarySwitchOn(26));

		// the traditional group of transaction switches starts with the sale
		cfg.setPrimarySwitch(1, 1);
		// Primary switch 1 starts at 1 so that entering "0" shows the step clearing it.
		assertEquals(4, enter(start(210), "0"));
		assertFalse(cfg.isPrimarySwitchOn(1));

		assertEquals(3, enter(start(4410), "测试商户")); // receipt header
		assertEquals("测试商户", cfg.getString(6));
		// the merchant number waits on the record for the security password step (2380)
		assertEquals(3, enter(start(4290), "123456789012345"));
		// The merchant number is on the live record only; setting 1 keeps its old value at this
		// point.
		assertEquals("123456789012345", app.trans.getMerchantId());
		assertNotEquals("123456789012345", cfg.getString(1));
		assertEquals(4, enter(start(4520), "7000000000")); // a TPDU must start with 60
		// The refused TPDU leaves setting 5 unchanged.
		assertNotEquals("7000000000", cfg.getString(5));
	}

	@Test
	public void menuStepsTakeOnlyTheChoicesShown() {
		// With switch 90 off, choice "3" is refused with 4 and "2" stores auth type 1; with it on,
		// "3" is accepted and stores auth type 2.
		cfg.setSecondarySwitch(90, false);
		Action auth = start(3520);
		assertEquals(4, enter(auth, "3"));
		assertEquals(3, enter(auth, "2"));
		assertEquals(1, app.trans.getAuthType());
		cfg.setSecondarySwitch(90, true);
		assertEquals(3, enter(start(3520), "3"));
		assertEquals(2, app.trans.getAuthType());

		// Locking with "1" copies the signed-in operator code "01" into lockedOperatorNo; "2"
		// leaves the terminal unlocked.
		app.setOperatorCode("01");
		app.terminalLocked = false;
		Action lock = start(1470);
		assertEquals(3, enter(lock, "2"));
		assertFalse(app.terminalLocked);
		assertEquals(3, enter(lock, "1"));
		assertTrue(app.terminalLocked);
		assertEquals("01", app.lockedOperatorNo);
	}

	@Test
	public void voidChecksTheOriginalAndKeepsItsTrace() {
		// Trace 123 is a plain sale of 500; trace 124 carries the adjust flag so the void check
		// refuses it.
		save(123, 1, 500, 0, 0);
		save(124, 1, 700, 1, 0);
		app.setTransType(13);

		// Step 15 checks in onCreate: unknown trace 999 fails with TransNotFound, adjusted trace
		// 124 with TransAdjusted.
		app.trans.setOldTrace(999);
		start(15);
		assertEquals(EnumTransErrCode.TransNotFound.getCode(), flow.error);

		app.trans.setOldTrace(124);
		start(15);
		assertEquals(EnumTransErrCode.TransAdjusted.getCode(), flow.error);

		// Reset by hand because the recorder keeps the previous failure code.
		flow.error = 0;
		app.trans.setOldTrace(123);
		Action check = start(15);
		assertEquals(0, flow.error);
		// Confirming returns 3 and leaves the void with the original trace in oldTrace, its 500 in
		// origAmount, a trace of its own and type 13.
		assertEquals(3, check.onEnter(new Bundle()));
		assertEquals(123, app.trans.getOldTrace());
		assertNotEquals(123, app.trans.getTrace());
		assertEquals(13, app.trans.getTransType());
		assertEquals(500, app.trans.getOrigAmount());
	}

	@Test
	public void pinStepAsksWhereTheControlListSaysAndEndsOnThePinpadsAnswer() {
		// Swiped void (entry mode 2): switch 32 off makes the step call next() at once; with it on
		// the step waits, so nexts stays 1.
		app.setTransType(13);
		app.trans.setEntryMode((byte) 2);
		cfg.setSecondarySwitch(32, false);
		start(7);
		assertEquals(1, flow.nexts);
		cfg.setSecondarySwitch(32, true);
		Action pin = start(7);
		assertEquals(1, flow.nexts);
		// Pinpad answers: 0 and -3 end with 3, -65792 with 1, and -1 with 5 plus PinpadError on
		// the application.
		assertEquals(3, pin.inputPINCompleted(0));
		assertEquals(3, pin.inputPINCompleted(-3));
		assertEquals(1, pin.inputPINCompleted(-65792));
		assertEquals(5, pin.inputPINCompleted(-1));
		assertEquals(EnumTransErrCode.PinpadError.getCode(), app.getErrorCode());

		// contactless: no PIN up to the no-PIN limit
		app.setTransType(1);
		// Entry mode 7 sale: 300 equals the limit in setting 29, so the step skips itself (nexts
		// 2); at 301 it waits for a PIN and nexts stays 2.
		app.trans.setEntryMode((byte) 7);
		app.trans.setTransAmount(300);
		cfg.setInt(29, 300);
		start(7);
		assertEquals(2, flow.nexts);
		app.trans.setTransAmount(301);
		start(7);
		assertEquals(2, flow.nexts);
	}

	@Test
	public void marketingAuthCodeIsShownAfterASale() {
		// With switch 52 on and a sale record, step 2390 does not move the flow in onCreate, and
		// buildAuthCode gives eight uppercase hex characters.
		cfg.setSecondarySwitch(52, true);
		app.setTransType(1);
		app.trans.setTransType(1);
		app.trans.setAuthMethod((byte) 0);
		app.trans.setTerminalId("11115004");
		TermAuthAction auth = (TermAuthAction) start(2390);
		assertEquals(0, flow.nexts);
		assertTrue(auth.buildAuthCode().matches("[0-9A-F]{8}"));
	}

	@Test
	public void settlementResultPrintsThePendingListThenEndsTheBatch() {
		// Upload flag 2 makes this row the one unsent transaction the result step lists after the
		// totals.
		save(7, 1, 100, 0, 2);
		assertEquals(1, app.transDao.countUnsent());
		int batch = app.getCurrentBatch().getBatchNumber();
		app.setTransType(59);
		app.trans.setTransType(59);

		Action result = start(3850);
		assertEquals(0, result.printCompleted(2, 0)); // settlement printed: the unsent list next
		assertEquals(20, cfg.getInt(0));
		assertEquals(3, result.printCompleted(6, 0)); // list printed: the batch ends
		// The second print clears the unsent list and moves the batch number up by one.
		assertEquals(0, app.transDao.countUnsent());
		assertEquals(batch + 1, app.getCurrentBatch().getBatchNumber());
	}

	@Test
	public void clearingTheLogEmptiesItOnlyWhenConfirmed() {
		save(55, 1, 100, 0, 0);
		Action clear = start(1320);
		// Cancelling returns 1 and keeps trace 55 in the log; only confirming through onEnter
		// deletes it.
		assertEquals(1, clear.onCancel());
		assertTrue(app.transDao.findTrans(55, (byte) -1, (byte) -1, new Trans()));
		assertEquals(3, clear.onEnter(new Bundle()));
		assertFalse(app.transDao.findTrans(55, (byte) -1, (byte) -1, new Trans()));
	}
}
