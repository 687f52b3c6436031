/*
 * Checks OperatorDao against a real SQLite database from DatabaseOpenHelper. A fresh table is
 * empty, and two operators inserted through different calls come back ordered by code. A password
 * change touches only its own row, and a delete leaves the other row.
 */
package com.brarovik.hspos.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Operator management: add, change the password, delete, as the operator menu does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OperatorDaoTest {
	private DatabaseOpenHelper helper;
	private OperatorDao dao;

	@Before
	public void setUp() {
		// Each test opens its own helper and closes it in tearDown.
		helper = new DatabaseOpenHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		dao = new OperatorDao(db);
	}

	@After
	public void tearDown() {
		helper.close();
	}

	@Test
	public void operatorsAreAddedChangedAndDeleted() {
		assertEquals(0, dao.queryAll(true).size());
		dao.addOperator(new Operator("02", "1111"));
		dao.insert(new Operator("01", "2222"));

		// The list comes back ordered by code even though 02 was added first, and each operator's
		// name reads the same as its code.
		List<Operator> all = dao.loadOperators(false);
		assertEquals(2, all.size());
		assertEquals("01", all.get(0).getCode());
		assertEquals("02", all.get(1).getName());

		dao.updateOperator(new Operator("02", "3333"));
		assertEquals("3333", dao.getAll(false).get(1).getPassword());
		assertEquals("2222", dao.getAll(false).get(0).getPassword());

		dao.deleteOperator("01");
		all = dao.loadAll(false);
		assertEquals(1, all.size());
		assertEquals("02", all.get(0).getCode());
	}
}
