package com.brarovik.hspos.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brarovik.hspos.bank.PosApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloaded CA public keys, kept in table capk of the application's database.
 */
public class ParamDao {

	/** Stores one downloaded entry. */
	public void load(CapkParam param) {
		PosApplication.getInstance().database.execSQL("insert into capk(rid,keyIndex,data) values(?,?,?)",
				new Object[] { param.getRid(), param.getIndex(), param.toBytes() });
	}

	/** Every stored entry as the bytes its download gave the kernel, in download order. */
	public List<byte[]> readAll(SQLiteDatabase database) {
		List<byte[]> entries = new ArrayList<byte[]>();
		Cursor cursor = database.rawQuery("select data from capk order by _id", null);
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
