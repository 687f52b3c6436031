package com.brarovik.hspos.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The downloaded card blacklist (table blacklist): one card number per row.
 */
public class BlacklistDao {
	private final SQLiteDatabase database;

	public BlacklistDao(SQLiteDatabase database) {
		this.database = database;
	}

	public void addEntry(String pan) {
		database.execSQL("insert into blacklist(pan) values(?)", new Object[] { pan });
	}
}
