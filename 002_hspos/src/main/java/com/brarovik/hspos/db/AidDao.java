package com.brarovik.hspos.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brarovik.hspos.bank.PosApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloaded IC parameters (AIDs), kept in table aid of the application's database.
 */
public class AidDao {

	/** Stores one downloaded entry. */
	public void load(AidParam param) {
		PosApplication.getInstance().database.execSQL("insert into aid(aid,data) values(?,?)",
				new Object[] { param.getAid(), param.toBytes() });
	}

	/** Every stored entry as the bytes its download gave the kernel, in download order. */
	public List<byte[]> readAll(SQLiteDatabase database) {
		List<byte[]> entries = new ArrayList<byte[]>();
		Cursor cursor = database.rawQuery("select data from aid order by _id", null);
		try {
			while (cursor.moveToNext()) {
				entries.add(cursor.getBlob(0));
			}
		} finally {
			cursor.close();
		}
		return entries;
	}
}
