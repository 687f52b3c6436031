package com.brarovik.hspos.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * 001's name for the domestic (CUP) rows of the current batch that CupTransDao counts.
 */
public class PendingTransDao extends CupTransDao {

	public PendingTransDao(SQLiteDatabase database) {
		super(database);
	}
}
