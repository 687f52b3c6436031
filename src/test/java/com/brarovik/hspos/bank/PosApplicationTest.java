/*
 * Checks PosApplication, the shared application state Robolectric builds from the manifest,
 * against what the jobs expect of it. It is the registered instance, and its transaction records
 * swap out and back around a sub-transaction. Operator passwords set the lock, the current PIN and
 * the permission. Host response codes are accepted by process state and transaction type, type
 * flags and names come from the type, and batch totals move to a second slot when the batch is
 * cleared.
 */
package com.brarovik.hspos.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brarovik.hspos.R;
import com.brarovik.hspos.api.HuashiApi;
import com.brarovik.hspos.db.Operator;
import com.brarovik.hspos.db.Trans;
import com.brarovik.hspos.settlement.SettlementTotals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application state as Android starts it from the manifest, and the rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PosApplicationTest {
	private PosApplication app;

	@Before
	public void setUp() {
		// The cast holds because the manifest names PosApplication as the application class, so
		// Robolectric builds it before setUp runs.
		app = (PosApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void startMakesOneLiveStateThatIsAContext() {
		assertSame(app, PosApplication.getInstance());
		assertSame(app, HuashiApi.appState);
		assertEquals("HSPOS", app.getString(R.string.app_name));
		// Index 7 of the terminal parameters holds the password that verifyPassword accepts for
		// operator 00 in the operator test below.
		assertEquals("123456", app.terminalParams.getString(7));
		// trans and transData are two names for one live record, and the sub-transaction check
		// below starts from that.
		assertSame(app.trans, app.transData);

		// a sub-transaction swaps the records; every name of the live record follows
		Trans first = app.trans;
		app.setTransType(59);
		// saveTransType puts the current record aside and installs a fresh one, so trans,
		// transContext and the start code now belong to type 59.
		app.saveTransType();
		assertNotSame(first, app.trans);
		assertSame(app.trans, app.transContext);
		assertEquals(59, app.getStartTransCode());
		// restoreTransType brings the saved record back under transData, but the type stays 59, as
		// the next assertion shows.
		app.restoreTransType();
		assertSame(first, app.transData);
		assertEquals(59, app.getTransType());

		// HuashiApi.setContext's path: a new state built on a given context
		PosApplication api = new PosApplication(app, "api");
		assertEquals("HSPOS", api.getString(R.string.app_name));
		assertSame(api, PosApplication.getInstance());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void operatorPasswordsAndPermissions() {
		// Operator codes 00 and 99 map to types 130 and 132, 01 maps to 1, and an empty code maps
		// to 0.
		assertEquals(130, app.getOperatorType("00"));
		assertEquals(132, app.getOperatorType("99"));
		assertEquals(1, app.getOperatorType("01"));
		assertEquals(0, app.getOperatorType(""));
		// For 00, permission level 2 yields its type 130 and level 4 yields 0.
		assertEquals(130, app.checkPermissionLevel("00", 2));
		assertEquals(0, app.checkPermissionLevel("00", 4));

		// A wrong password returns a message and keeps the lock; the right one returns null,
		// clears terminalLocked and makes 00 the current PIN.
		app.terminalLocked = true;
		assertTrue(app.verifyPassword("00", "99999999") != null);
		assertTrue(app.terminalLocked);
		assertNull(app.verifyPassword("00", "123456"));
		assertFalse(app.terminalLocked);
		assertEquals("00", app.getPin());
		// Operator 99 with 99999999 succeeds and becomes current, so the permission reads its type
		// 132.
		assertNull(app.verifyPassword("99", "99999999"));
		assertEquals(132, app.getCurrentPermission());

		// Operators added to the in-memory list sign in with their own password, and a failed
		// attempt keeps the previous PIN.
		app.operators.add(new Operator("01", "1111"));
		assertNull(app.verifyPassword("01", "1111"));
		assertEquals("01", app.getOperatorCode());
		assertEquals("操作员编号错", app.verifyPassword("02", "0000"));
		assertEquals("操作员编号错", app.verifyPassword("02", "1111")); // an unknown code does not take 01's password
		assertEquals("01", app.getPin());
		// An empty code reports the password error, not the code error.
		assertEquals("密码错", app.verifyPassword("", "2222"));
	}

	@Test
	public void hostRepliesAreAcceptedPerPhase() {
		Trans t = app.trans;
		t.setTransType(1);
		// In process state 3 with type 1, codes 00 and 10 pass and 10 also counts as special,
		// while 12 and a missing code fail.
		app.setProcessState((byte) 3);
		assertAccepted(true, "00");
		assertAccepted(true, "10");
		assertTrue(app.isSpecialResponse());
		assertAccepted(false, "12");
		assertAccepted(false, null);
		app.setProcessState((byte) 2); // reversal
		assertAccepted(true, "25");
		assertAccepted(false, "10");
		assertFalse(app.isSpecialResponse());
		app.setProcessState((byte) 4); // offline upload
		assertAccepted(true, "94");
		// Code 94 passes in state 4 but not in state 6.
		app.setProcessState((byte) 6);
		assertAccepted(false, "94");

		app.setProcessState((byte) 3);
		t.setTransType(59); // settlement: any reply
		assertAccepted(true, "95");
		t.setTransType(78); // QR pay
		assertAccepted(true, "AA");
		t.setTransType(1);
		// AA is accepted for type 78 but not for type 1.
		assertAccepted(false, "AA");
	}

	@Test
	public void transactionTypeFlagsAndNames() {
		app.setTransType(1);
		// The check needs every bit of the mask: all of 0x60 is set for type 1, but 0x61 adds bit
		// 0, which is not.
		assertTrue(app.isTransFlagSet(0x60));
		assertFalse(app.isTransFlagSet(0x61)); // every bit must be set
		assertEquals("消费", app.getTransName());
		app.setTransType(9); // offline settle: no swipe, insert or tap
		assertTrue(app.isTransFlagSet(256) && app.isTransFlagSet(512) && app.isTransFlagSet(1024));
		// A type outside the table, whether above or below it, has no flags even for mask 0, and
		// 1000 has an empty name.
		app.setTransType(1000); // no such type
		assertFalse(app.isTransFlagSet(0));
		assertEquals("", app.getTransName());
		app.setTransType(-1);
		assertFalse(app.isTransFlagSet(0));
	}

	@Test
	public void batchTotalsAfterASaleAVoidAndARefund() {
		// Three saves, type 1 for 1000, type 13 for the same 1000 and type 3 for 300, leave the
		// CUP sale count at zero, one debit of 1000, two credits of 1000 + 300 = 1300 and one
		// refund.
		SettlementTotals batch = app.getCurrentBatch();
		int number = batch.getBatchNumber();
		Trans t = app.trans;
		t.setCardOrganization("CUP");
		t.setTransType(1);
		t.setTransAmount(1000);
		app.saveBatch();
		t.setTransType(13);
		app.saveBatch();
		t.setTransType(3);
		t.setTransAmount(300);
		app.saveBatch();
		assertEquals(0, batch.getCupSaleCount());
		assertEquals(0L, batch.getCupSaleAmount());
		assertEquals(1, batch.getCupDebitCount());
		assertEquals(1000L, batch.getCupDebitAmount());
		assertEquals(2, batch.getCupCreditCount());
		assertEquals(1300L, batch.getCupCreditAmount());
		assertEquals(1, batch.getCupRefundCount());

		// settling starts the next batch in the other slot; the settled one stays readable
		app.clearBatch();
		// clearBatch swaps the slots: the old object becomes getOtherBatch, and the new current
		// batch takes the next number with zeroed counts.
		assertSame(batch, app.getOtherBatch());
		assertEquals(number + 1, app.getCurrentBatch().getBatchNumber());
		assertEquals(0, app.getCurrentBatch().getCupRefundCount());
		assertEquals(1, batch.getCupRefundCount());
	}

	/**
	 * Sets the live record's response code as bytes, or as null, and asserts acceptance, using the
	 * code as the failure message.
	 */
	private void assertAccepted(boolean expected, String code) {
		app.trans.setResponseCode(code == null ? null : code.getBytes());
		assertEquals(code, expected, app.isResponseAcceptable());
	}
}
