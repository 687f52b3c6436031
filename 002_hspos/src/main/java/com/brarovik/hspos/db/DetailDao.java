package com.brarovik.hspos.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Held by the application object for the trans_detail database; no query of its own is used.
 */
public class DetailDao {
	private final SQLiteDatabase database;

	public DetailDao(SQLiteDatabase database) {
		this.database = database;
	}
}
