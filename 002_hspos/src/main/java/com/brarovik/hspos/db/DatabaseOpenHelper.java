/*
 * Creates the SQLite schema when the database is first opened. trans_detail, fail_trans and
 * script_result all take TRANS_COLUMN_TYPES after the _id column, so a row read with TRANS_SELECT
 * has the same column positions whichever of the three it comes from. script_result adds its own
 * status and retry count after those columns. TRANS_SELECT strips each space-plus-type suffix with
 * the regex, so "trace INTEGER,pan TEXT" becomes "trace,pan". The parameter tables keep each
 * downloaded entry as one blob.
 */
package com.brarovik.hspos.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The terminal's database: the transaction table, its failed-upload and script-result
 * companions, and the downloaded IC parameters, public keys and blacklist (OperatorDao keeps
 * its own table).
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {
	/**
	 * SQLiteOpenHelper calls onCreate only when this file does not exist yet. It calls onUpgrade
	 * only when an existing file carries a version lower than DATABASE_VERSION.
	 */
	private static final String DATABASE_NAME = "hspos.db";
	private static final int DATABASE_VERSION = 1;

	/** The 86 columns of a transaction row in the order TransDetailDao writes and reads them. */
	static final String TRANS_COLUMN_TYPES = "trace INTEGER,pan TEXT,entryMode INTEGER,pinMode INTEGER,expiry TEXT,transType INTEGER,"
			+ "transYear TEXT,transDate TEXT,transTime TEXT,authCode TEXT,rrn TEXT,oper TEXT,cardOrganization TEXT,"
			+ "acquirerCode TEXT,acquirerID TEXT,issuerID TEXT,authType INTEGER,authBankCode TEXT,"
			+ "transAmount INTEGER,tipAmount INTEGER,hostText1 TEXT,hostText2 TEXT,hostText3 TEXT,IDType INTEGER,"
			+ "IDNumber TEXT,cvn TEXT,mobileNumber TEXT,rsvNumber TEXT,installment INTEGER,goodsCode TEXT,"
			+ "feePayType INTEGER,firstTermAmount INTEGER,fee INTEGER,firstTermFee INTEGER,perTermFee INTEGER,"
			+ "bonusType INTEGER,bonus INTEGER,selfPayAmount INTEGER,balance INTEGER,csn INTEGER,"
			+ "unpredictableNumber TEXT,tc TEXT,arqc TEXT,tvr TEXT,aid TEXT,tsi TEXT,appLabel TEXT,appName TEXT,"
			+ "aip TEXT,iad TEXT,ecBalance INTEGER,scriptResult TEXT,atc TEXT,iccData TEXT,oldTrace INTEGER,"
			+ "oldBatch INTEGER,oldTransDate TEXT,oldRrn TEXT,oldAuthCode TEXT,oldTID TEXT,voidFlag INTEGER,"
			+ "adjustFlag INTEGER,offlineFlag INTEGER,batchFlag INTEGER,track2Data TEXT,track3Data TEXT,"
			+ "uploadTransFlag INTEGER,uploadSignFlag INTEGER,uploadTransTimes INTEGER,uploadSignTimes INTEGER,"
			+ "sign BLOB,cardHolderName TEXT,tid TEXT,mid TEXT,batchNumber INTEGER,merchantName TEXT,termCap TEXT,"
			+ "productIdentity TEXT,settleDate TEXT,panIn TEXT,uploadRiskFlag INTEGER,uploadBatchFlag INTEGER,"
			+ "arpc TEXT,currencyCode TEXT,signMobile TEXT,orderNumber TEXT";
	/** "_id" and the 86 column names, the select list of every transaction-row query. */
	static final String TRANS_SELECT = "_id," + TRANS_COLUMN_TYPES.replaceAll(" [A-Z]+", "");

	public DatabaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The AUTOINCREMENT _id records insertion order, which the readers sort by with "order by
		// _id".
		db.execSQL("create table trans_detail(_id INTEGER PRIMARY KEY AUTOINCREMENT," + TRANS_COLUMN_TYPES + ")");
		db.execSQL("create table fail_trans(_id INTEGER PRIMARY KEY AUTOINCREMENT," + TRANS_COLUMN_TYPES + ")");
		// status and retryCount come after the transaction columns, so TRANS_SELECT positions
		// still match. Their default of 0 makes a new row one that ScriptResultDao.queryFirst will
		// pick up.
		db.execSQL("create table script_result(_id INTEGER PRIMARY KEY AUTOINCREMENT," + TRANS_COLUMN_TYPES
				+ ",status INTEGER DEFAULT 0,retryCount INTEGER DEFAULT 0)");
		// aid and capk keep lookup keys as plain columns and the whole toBytes output as data.
		// AidDao.readAll and ParamDao.readAll return only the blobs.
		db.execSQL("create table aid(_id INTEGER PRIMARY KEY AUTOINCREMENT,aid TEXT,data BLOB)");
		db.execSQL("create table capk(_id INTEGER PRIMARY KEY AUTOINCREMENT,rid TEXT,keyIndex INTEGER,data BLOB)");
		db.execSQL("create table blacklist(_id INTEGER PRIMARY KEY AUTOINCREMENT,pan TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Deletes every row of the table. */
	public void clearTable(SQLiteDatabase db, String table) {
		// A null where clause removes every row but keeps the table. AUTOINCREMENT keeps its
		// counter in SQLite's sqlite_sequence, so new _id values continue past the deleted ones.
		db.delete(table, null, null);
	}
}
