package com.brarovik.hspos.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Held by 001's application object for the trans_detail database; no query of its own is used.
 */
public class HistoryDao {
	private final SQLiteDatabase database;

	public HistoryDao(SQLiteDatabase database) {
		this.database = database;
	}
}
