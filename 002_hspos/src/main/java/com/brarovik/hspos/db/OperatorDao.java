package com.brarovik.hspos.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The operator table: one row per ordinary operator, keyed by its code.
 */
public class OperatorDao {
	private final SQLiteDatabase database;

	public OperatorDao(SQLiteDatabase database) {
		this.database = database;
	}

	/** All operators in code order; at start-up (create) the table is made first if it is missing. */
	public List<Operator> loadAll(boolean create) {
		if (create) {
			database.execSQL("create table if not exists operator(code TEXT PRIMARY KEY,password TEXT)");
		}
		List<Operator> operators = new ArrayList<Operator>();
		Cursor cursor = database.rawQuery("select code,password from operator order by code", null);
		try {
			while (cursor.moveToNext()) {
				operators.add(new Operator(cursor.getString(0), cursor.getString(1)));
			}
		} finally {
			cursor.close();
		}
		return operators;
	}

	public List<Operator> queryAll(boolean create) { return loadAll(create); }
	public List<Operator> getAll(boolean create) { return loadAll(create); }
	public List<Operator> loadOperators(boolean create) { return loadAll(create); }

	public void insert(Operator operator) {
		database.execSQL("insert into operator(code,password) values(?,?)",
				new Object[] { operator.getCode(), operator.getPassword() });
	}

	public void addOperator(Operator operator) { insert(operator); }

	/** Changes the password of the operator with this code. */
	public void update(Operator operator) {
		database.execSQL("update operator set password=? where code=?",
				new Object[] { operator.getPassword(), operator.getCode() });
	}

	public void updateOperator(Operator operator) { update(operator); }

	public void remove(String code) {
		database.execSQL("delete from operator where code=?", new Object[] { code });
	}

	public void deleteOperator(String code) { remove(code); }
}
