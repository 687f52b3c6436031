package com.brarovik.hspos.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The records of the current batch still to settle abroad (001's unsettledDao): the non-CUP rows
 * AbrTransDao counts.
 */
public class SettleDao extends AbrTransDao {

	public SettleDao(SQLiteDatabase database) {
		super(database);
	}
}
