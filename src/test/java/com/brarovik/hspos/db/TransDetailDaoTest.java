/*
 * Exercises TransDetailDao on the trans_detail table with sales built by one helper. findTrans
 * finds a row by trace and copies it into the given Trans; a type of -1 matches any type, and
 * trace 0 means the latest row. Cursor queries fill the first row and leave the cursor open for
 * moveNext until closeCursor. Upload flags and retry counts are set per row id and feed the unsent
 * and rejected counts.
 */
package com.brarovik.hspos.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The transaction table: a record written by one job is read back, voided and flagged by the next. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransDetailDaoTest {
	private DatabaseOpenHelper helper;
	private SQLiteDatabase db;
	private TransDetailDao dao;

	@Before
	public void setUp() {
		helper = new DatabaseOpenHelper(RuntimeEnvironment.getApplication());
		db = helper.getWritableDatabase();
		dao = new TransDetailDao(db);
	}

	@After
	public void tearDown() {
		helper.close();
	}

	/**
	 * Builds a type-1 sale with a fixed terminal id, card number and entry mode 0x98; only the
	 * trace, amount, organisation and merchant vary.
	 */
	private static Trans sale(int trace, int amount, String org, String mid) {
		Trans t = new Trans();
		t.setTrace(trace);
		t.setTransType(1);
		t.setAmount(amount);
		t.setCardOrganization(org);
		t.setMid(mid);
		t.setTid("12345678");
		t.setPan("6222021234567890");
		t.setEntryMode((byte) 0x98);
		return t;
	}

	@Test
	public void savedRecordIsFoundByTraceWithItsValues() {
		dao.insert(sale(5, 1200, "CUP", "123456789012345"));
		dao.insert(sale(6, 300, "VIS", "123456789012345"));

		Trans found = new Trans();
		// Values written with setAmount, setCardOrganization and setPan are read back through
		// getAmount, getCardOrg and getCardNo, and the insert gives the row a positive id.
		assertTrue(dao.findTrans(6, (byte) 1, (byte) -1, found));
		assertEquals(300, found.getAmount());
		assertEquals("VIS", found.getCardOrg());
		assertEquals("6222021234567890", found.getCardNo());
		assertEquals((byte) 0x98, found.getEntryMode());
		assertTrue(found.getId() > 0);
		// A missing trace returns false, and so does an existing trace asked for with type 3.
		assertFalse(dao.findTrans(7, (byte) -1, (byte) -1, new Trans()));
		assertFalse(dao.findTrans(6, (byte) 3, (byte) -1, new Trans()));

		Trans latest = new Trans();
		// Trace 0 returns the most recent row, here trace 6.
		assertTrue(dao.findTrans(0, (byte) -1, (byte) -1, latest));
		assertEquals(6, latest.getTrace());
	}

	@Test
	public void voidedRecordIsFoundOnlyWhenAnyTypeIsAsked() {
		dao.insert(sale(5, 1200, "CUP", "123456789012345"));
		// markVoided sets void flag 1 on trace 5, and a type-1 lookup then skips that row.
		dao.markVoided(5);

		assertFalse(dao.findTrans(5, (byte) 1, (byte) -1, new Trans()));
		Trans any = new Trans();
		assertTrue(dao.findTrans(5, (byte) -1, (byte) -1, any));
		assertEquals(1, any.getVoidFlag());
	}

	@Test
	public void uploadFlagsDriveTheSettlementCountsAndLists() {
		dao.insert(sale(1, 100, "CUP", "123456789012345"));
		dao.insert(sale(2, 200, "CUP", "123456789012345"));
		dao.insert(sale(3, 300, "CUP", "123456789012345"));
		Trans t = new Trans();
		assertTrue(dao.queryAll(t, false));
		// The row ids are taken from the open cursor, which is closed before the flag updates.
		int first = t.getId();
		assertTrue(dao.moveNext(t));
		int second = t.getId();
		dao.closeCursor();

		// Flag 2 on the first row and flag 3 on the second give one unsent and one rejected;
		// queryUnsuccessful lists only the flag-2 row, trace 1.
		dao.updateUploadTransFlag(first, (byte) 2);
		dao.updateUploadTransFlag(second, (byte) 3);
		assertEquals(1, dao.countUnsent());
		assertEquals(1, dao.countRejected());
		assertTrue(dao.queryUnsuccessful(t));
		assertEquals(1, t.getTrace());
		assertFalse(dao.moveNext(t));
		dao.closeCursor();

		// The retry count is stored on its row and leaves that row's upload flag 3 unchanged.
		dao.updateRetryCount(second, (byte) 2);
		assertTrue(dao.findTrans(2, (byte) 1, (byte) -1, t));
		assertEquals(2, t.getUploadRetryCount());
		assertEquals(3, t.getUploadTransFlag());
	}

	@Test
	public void uploadQueriesPickTheirRows() {
		Trans offline = sale(1, 100, "CUP", "123456789012345");
		// An offline flag of 1 makes this row the one that queryOfflineIc returns.
		offline.setOfflineFlag((byte) 1);
		dao.insert(offline);
		Trans t = new Trans();
		assertTrue(dao.queryOfflineIc(t));
		assertEquals(1, t.getTrace());
		dao.closeCursor();

		Trans refund = sale(2, 200, "CUP", "123456789012345");
		refund.setEntryMode((byte) 1);
		refund.setTransType(3);
		dao.insert(refund);
		// With -1 and 0, queryForPack picks neither the offline row nor the refund with entry mode
		// 1.
		assertFalse(dao.queryForPack(t, -1, 0));
	}

	@Test
	public void updateRewritesTheRowAndAccountDeleteKeepsOtherAccounts() {
		dao.insert(sale(5, 1200, "CUP", "111111111111111"));
		dao.insert(sale(6, 300, "CUP", "222222222222222"));
		Trans t = new Trans();
		assertTrue(dao.findTrans(5, (byte) 1, (byte) -1, t));
		t.setAuthCode("654321");
		// update rewrites the row found by trace 5, so the new authorisation code survives a fresh
		// lookup.
		dao.update(t);
		Trans again = new Trans();
		assertTrue(dao.findTrans(5, (byte) 1, (byte) -1, again));
		assertEquals("654321", again.getAuthCode());

		// deleteByMidTid removes only that merchant and terminal pair, and clearTable then empties
		// the table, so even the latest-row lookup fails.
		dao.deleteByMidTid("111111111111111", "12345678");
		assertFalse(dao.findTrans(5, (byte) -1, (byte) -1, new Trans()));
		assertTrue(dao.findTrans(6, (byte) -1, (byte) -1, new Trans()));

		helper.clearTable(db, "trans_detail");
		assertFalse(dao.findTrans(0, (byte) -1, (byte) -1, new Trans()));
	}
}
