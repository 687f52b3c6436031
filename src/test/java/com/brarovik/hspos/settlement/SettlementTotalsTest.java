/*
 * Records sale, refund and other transaction types into SettlementTotals backed by
 * SharedPreferences, then reads the per-organisation counts and amounts back. A second instance
 * built on the same preferences must see the same totals. Each instance has loadTotals called
 * before it is recorded into or read.
 */
package com.brarovik.hspos.settlement;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;

import com.brarovik.hspos.db.Trans;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The batch totals that settlement sends: summed per card organisation, undone by a void, kept across a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettlementTotalsTest {
	private SharedPreferences prefs;
	private SettlementTotals totals;

	@Before
	public void setUp() {
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("batchTest", 0);
		// The reloaded instance below is built on this same preferences object, and the restart
		// check relies on that.
		totals = new SettlementTotals(prefs);
		totals.loadTotals();
	}

	/**
	 * Builds a bare Trans with only its type, amount and card organisation set.
	 */
	private static Trans record(int type, int amount, String org) {
		Trans t = new Trans();
		t.setTransType(type);
		t.setAmount(amount);
		t.setCardOrganization(org);
		return t;
	}

	@Test
	public void recordedTransactionsAreSummedPerOrganisationAndSurviveARestart() {
		totals.recordTransaction(record(1, 1000, "CUP"));
		totals.recordTransaction(record(1, 250, "CUP"));
		totals.recordTransaction(record(1, 500, "VIS"));
		totals.recordTransaction(record(3, 300, "CUP"));
		// Type 0 goes into no total, so 4 of these 5 records count.
		totals.recordTransaction(record(0, 999, "CUP"));

		assertEquals(2, totals.getCupSaleCount());
		assertEquals(1250, totals.getCupSaleAmount());
		assertEquals(1, totals.getAbrSaleCount());
		assertEquals(500, totals.getAbrSaleAmount());
		assertEquals(1, totals.getCupRefundCount());
		// Debit is the two CUP sales, 1000 + 250. The VIS sale of 500 goes only to the Abr totals,
		// and the refund of 300 goes to credit.
		assertEquals(1250, totals.getCupDebitAmount());
		assertEquals(300, totals.getCupCreditAmount());
		assertEquals(4, totals.getTransCount());

		SettlementTotals reloaded = new SettlementTotals(prefs);
		reloaded.loadTotals();
		assertEquals(1250, reloaded.getCupSaleAmount());
		assertEquals(4, reloaded.getTransCount());
	}

	@Test
	public void voidUndoesTheSaleAndANewBatchStartsFromZero() {
		totals.recordTransaction(record(1, 1000, "CUP"));
		totals.voidSale(record(1, 1000, "CUP"));
		assertEquals(0, totals.getCupSaleCount());
		assertEquals(0, totals.getCupDebitAmount());

		totals.recordTransaction(record(1, 700, "VIS"));
		// getBatchNo returned 1 here, so the new batch is number 2. Its totals no longer hold the
		// 700 VIS sale recorded before it.
		totals.startBatch(totals.getBatchNo() + 1);
		assertEquals(2, totals.getBatchNumber());
		assertEquals(0, totals.getAbrSaleAmount());
		assertEquals(0, totals.getTransCount());
	}
}
