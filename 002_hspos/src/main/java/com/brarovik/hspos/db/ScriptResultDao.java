package com.brarovik.hspos.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The script_result table: the results of issuer scripts still to be sent to the host, one row
 * per script with the keys of its transaction, the result data (scriptResult), a status (0 to
 * send, 1 sent, 2 given up) and a retry count.
 */
public class ScriptResultDao {
	private final SQLiteDatabase database;
	private final TransDetailDao rows;

	public ScriptResultDao(SQLiteDatabase database) {
		this.database = database;
		this.rows = new TransDetailDao(database);
	}

	/** Reads the first script still to send; the cursor stays open for moveNext. */
	public boolean queryFirst(Trans trans) {
		return readScript(rows.queryRaw("select " + DatabaseOpenHelper.TRANS_SELECT + " from script_result where status=0 order by _id", trans), trans);
	}

	public boolean moveNext(Trans trans) {
		return readScript(rows.moveNext(trans), trans);
	}

	public void closeCursor() {
		rows.closeCursor();
	}

	public void updateStatus(int scriptId, byte status) {
		database.execSQL("update script_result set status=? where _id=?", new Object[] { status, scriptId });
	}

	public void deleteByMidTid(String mid, String tid) {
		database.execSQL("delete from script_result where mid=? and tid=?", new Object[] { mid, tid });
	}

	private boolean readScript(boolean found, Trans trans) {
		if (found) {
			trans.setScriptId(trans.getId());
			Cursor cursor = database.rawQuery("select status,retryCount from script_result where _id=?",
					new String[] { String.valueOf(trans.getId()) });
			try {
				if (cursor.moveToFirst()) {
					trans.setScriptStatus((byte) cursor.getShort(0));
					trans.setScriptRetryCount(cursor.getInt(1));
				}
			} finally {
				cursor.close();
			}
		}
		return found;
	}
}
