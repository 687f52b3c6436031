package com.brarovik.hspos.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The fail_trans table: transaction rows (same columns as trans_detail) whose upload failed and
 * that batch upload sends again. Rows are walked one at a time like TransDetailDao's.
 */
public class FailTransDao {
	private final SQLiteDatabase database;
	private final TransDetailDao rows;

	public FailTransDao(SQLiteDatabase database) {
		this.database = database;
		this.rows = new TransDetailDao(database);
	}

	/** Reads the row at batchIndex (0-based, _id order) and leaves the cursor open for moveNext. */
	public boolean queryAt(Trans trans, int batchIndex) {
		return rows.queryRawAt("select " + DatabaseOpenHelper.TRANS_SELECT + " from fail_trans order by _id", trans, batchIndex);
	}

	public boolean moveNext(Trans trans) {
		return rows.moveNext(trans);
	}

	public void closeCursor() {
		rows.closeCursor();
	}

	public void updateRetryCount(int id, byte times) {
		database.execSQL("update fail_trans set uploadTransTimes=? where _id=?", new Object[] { times, id });
	}

	public void setUploadStatus(int id, byte status) {
		database.execSQL("update fail_trans set uploadTransFlag=? where _id=?", new Object[] { status, id });
	}

	public void deleteByMidTid(String mid, String tid) {
		database.execSQL("delete from fail_trans where mid=? and tid=?", new Object[] { mid, tid });
	}
}
