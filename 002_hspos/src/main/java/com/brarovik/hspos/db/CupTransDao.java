package com.brarovik.hspos.db;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * The domestic (CUP) card records of the current batch in trans_detail.
 */
public class CupTransDao {
	private final SQLiteDatabase database;

	public CupTransDao(SQLiteDatabase database) {
		this.database = database;
	}

	public long count() {
		return DatabaseUtils.longForQuery(database,
				"select count(*) from trans_detail where cardOrganization='CUP'", null);
	}
}
