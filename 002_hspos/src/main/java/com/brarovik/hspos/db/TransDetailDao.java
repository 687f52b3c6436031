/*
 * Stores payment transaction records in the trans_detail SQLite table and reads them back into
 * caller-supplied Transaction objects one row at a time. Writes bind Transaction getters by
 * position against a fixed column list, and every select lists _id followed by those same columns
 * in the same order. Reads put their result in the single shared cursor field; moveCursor
 * positions it and bindCurrent copies the current row into the Transaction. A list query is
 * followed by moveNext or movePrevious calls until they return false, then closeCursor. findTrans
 * and findLatest close their cursor after reading one row, and the count methods also assign that
 * field, so a count or a new query made during an iteration replaces the cursor being walked.
 */
package com.brarovik.hspos.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Each instance owns one cursor at a time, so two result lists cannot be walked at once through
 * the same instance; every new query replaces the previous result.
 */
public class TransDetailDao {
    /**
     * The 86 data columns as comma-separated names, in the same order that insert binds values and
     * that bindCurrent reads indexes 1 to 86.
     */
    private final String columnNames = "trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber";
    /**
     * The same 86 columns as placeholder assignments, in the order that update binds them ahead of
     * its trailing _id argument.
     */
    private final String updateAssignments = "trace=?,pan=?,entryMode=?,pinMode=?,expiry=?,transType=?,transYear=?,transDate=?,transTime=?,authCode=?,rrn=?,oper=?,cardOrganization=?,acquirerCode=?,acquirerID=?,issuerID=?,authType=?,authBankCode=?,transAmount=?,tipAmount=?,hostText1=?,hostText2=?,hostText3=?,IDType=?,IDNumber=?,cvn=?,mobileNumber=?,rsvNumber=?,installment=?,goodsCode=?,feePayType=?,firstTermAmount=?,fee=?,firstTermFee=?,perTermFee=?,bonusType=?,bonus=?,selfPayAmount=?,balance=?,csn=?,unpredictableNumber=?,tc=?,arqc=?,tvr=?,aid=?,tsi=?,appLabel=?,appName=?,aip=?,iad=?,ecBalance=?,scriptResult=?,atc=?,iccData=?,oldTrace=?,oldBatch=?,oldTransDate=?,oldRrn=?,oldAuthCode=?,oldTID=?,voidFlag=?,adjustFlag=?,offlineFlag=?,batchFlag=?,track2Data=?,track3Data=?,uploadTransFlag=?,uploadSignFlag=?,uploadTransTimes=?,uploadSignTimes=?,sign=?,cardHolderName=?,tid=?,mid=?,batchNumber=?,merchantName=?,termCap=?,productIdentity=?,settleDate=?,panIn=?,uploadRiskFlag=?,uploadBatchFlag=?,arpc=?,currencyCode=?,signMobile=?,orderNumber=?";
    /**
     * Supplied by the constructor and used by every method; all of them expect an open database.
     */
    private SQLiteDatabase database = null;
    /**
     * The one result set that moveNext, movePrevious, getCount and closeCursor act on; null means
     * no query is open, and getCount then reports -1.
     */
    private Cursor cursor = null;

    /**
     * Keeps only a reference to the database; nothing in this class opens or closes it, so its
     * lifetime stays with the caller.
     */
    public TransDetailDao(SQLiteDatabase database) {
        this.database = database;
    }

    public void deleteByTrace(Integer trace) {
        // Removes every row whose trace matches, with the trace bound as decimal text; it runs as
        // a single statement with no explicit transaction around it.
        database.execSQL("delete from trans_detail where trace=?", new String[]{String.valueOf(trace)});
    }

    /**
     * Deletes the rows of one merchant and terminal (the records of one account).
     */
    public void deleteByMidTid(String mid, String tid) {
        database.execSQL("delete from trans_detail where mid=? and tid=?", new String[]{mid, tid});
    }

    public void insert(Transaction transaction) {
        // If the caller is already inside a transaction on this database, this one nests in it,
        // and the write only becomes permanent when that outer transaction succeeds.
        this.database.beginTransaction();
        try {
            // Values bind by position, so the k-th array element must line up with the k-th column
            // name; moving one entry shifts every later column. _id is left out here and is read
            // back later by bindCurrent, which update relies on. entryMode is masked with 0xFF so
            // a byte of -104 is stored as 152, the value the IC queries test for, while the other
            // byte flags go through Byte.valueOf with their sign intact, so an uploadRiskFlag of
            // -1 is stored as -1. sign is read back with getBlob.
            this.database.execSQL("insert into trans_detail(trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber) values(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ? )", 
    				new Object[] {
	            			transaction.getTrace(), transaction.getPan(), Integer.valueOf(transaction.getEntryMode() & 0xFF), Byte.valueOf(transaction.getPinMode()), 
	            			transaction.getExpiry(), Integer.valueOf(transaction.getTransType()), transaction.getTransYear(), transaction.getTransDate(), transaction.getTransTime(), transaction.getAuthCode(), transaction.getRrn(), transaction.getOper(), transaction.getCardOrganization(), 
	            			transaction.getAcquirerCode(), transaction.getAcquirerID(), transaction.getIssuerID(), Byte.valueOf(transaction.getAuthType()), transaction.getAuthBankCode(), Integer.valueOf(transaction.getTransAmount()), 
	            			Integer.valueOf(transaction.getTipAmount()), transaction.getHostText1(), transaction.getHostText2(), transaction.getHostText3(), Integer.valueOf(transaction.getIDType()), transaction.getIDNumber(), transaction.getCvn(), 
	            			transaction.getMobileNumber(), transaction.getRsvNumber(), Integer.valueOf(transaction.getInstallment()), transaction.getGoodsCode(), Byte.valueOf(transaction.getFeePayType()), 
	            			Integer.valueOf(transaction.getFirstTermAmount()), Integer.valueOf(transaction.getFee()), Integer.valueOf(transaction.getFirstTermFee()), 
	            			Integer.valueOf(transaction.getPerTermFee()), Byte.valueOf(transaction.getBonusType()), Integer.valueOf(transaction.getBonus()), Integer.valueOf(transaction.getSelfPayAmount()), 
	            			Long.valueOf(transaction.getBalance()), Byte.valueOf(transaction.getCsn()), transaction.getUnpredictableNumber(), transaction.getTc(), transaction.getArqc(), transaction.getTvr(), transaction.getAid(), transaction.getTsi(), 
	            			transaction.getAppLabel(), transaction.getAppName(), transaction.getAip(), transaction.getIad(), Integer.valueOf(transaction.getEcBalance()), transaction.getScriptResult(), transaction.getAtc(), transaction.getIccData(), 
	            			Integer.valueOf(transaction.getOldTrace()), Integer.valueOf(transaction.getOldBatch()), transaction.getOldTransDate(), transaction.getOldRrn(), transaction.getOldAuthCode(), transaction.getOldTID(), 
	            			Byte.valueOf(transaction.getVoidFlag()), Byte.valueOf(transaction.getAdjustFlag()), Byte.valueOf(transaction.getOfflineFlag()), Byte.valueOf(transaction.getBatchFlag()), transaction.getTrack2Data(), 
	            			transaction.getTrack3Data(), Byte.valueOf(transaction.getUploadTransFlag()), Byte.valueOf(transaction.getUploadSignFlag()), Byte.valueOf(transaction.getUploadTransTimes()), Byte.valueOf(transaction.getUploadSignTimes()), 
	            			transaction.getSign(), transaction.getCardHolderName(), transaction.getTid(), transaction.getMid(), Integer.valueOf(transaction.getBatchNumber()), transaction.getMerchantName(), transaction.getTermCap(), transaction.getProductIdentity(), transaction.getSettleDate(), 
	            			transaction.getPanIn(), Byte.valueOf(transaction.getUploadRiskFlag()), Byte.valueOf(transaction.getUploadBatchFlag()), transaction.getArpc(), transaction.getCurrencyCode(), transaction.getSignMobile(), transaction.getOrderNumber() });
            // Only reached if execSQL did not throw; without this call, endTransaction would roll
            // the insert back.
            this.database.setTransactionSuccessful();
        } finally {
            // Runs on both success and failure; after an exception the insert is undone and the
            // exception still reaches the caller.
            this.database.endTransaction();
        }
    }

    /**
     * Overwrites all 86 data columns of the single row whose _id equals getId(), so the
     * Transaction should come from one of the read methods, where bindCurrent sets the id. If no
     * row has that id, the update changes nothing and raises no error.
     */
    public void update(Transaction transaction) {
        this.database.beginTransaction();
        try {
            // Same positional order as insert, plus _id as the 87th argument for the where clause;
            // trace is also rewritten, so changing it on the object moves the row to a new trace.
            this.database.execSQL("update trans_detail set trace=?,pan=?,entryMode=?,pinMode=?,expiry=?,transType=?,transYear=?,transDate=?,transTime=?,authCode=?,rrn=?,oper=?,cardOrganization=?,acquirerCode=?,acquirerID=?,issuerID=?,authType=?,authBankCode=?,transAmount=?,tipAmount=?,hostText1=?,hostText2=?,hostText3=?,IDType=?,IDNumber=?,cvn=?,mobileNumber=?,rsvNumber=?,installment=?,goodsCode=?,feePayType=?,firstTermAmount=?,fee=?,firstTermFee=?,perTermFee=?,bonusType=?,bonus=?,selfPayAmount=?,balance=?,csn=?,unpredictableNumber=?,tc=?,arqc=?,tvr=?,aid=?,tsi=?,appLabel=?,appName=?,aip=?,iad=?,ecBalance=?,scriptResult=?,atc=?,iccData=?,oldTrace=?,oldBatch=?,oldTransDate=?,oldRrn=?,oldAuthCode=?,oldTID=?,voidFlag=?,adjustFlag=?,offlineFlag=?,batchFlag=?,track2Data=?,track3Data=?,uploadTransFlag=?,uploadSignFlag=?,uploadTransTimes=?,uploadSignTimes=?,sign=?,cardHolderName=?,tid=?,mid=?,batchNumber=?,merchantName=?,termCap=?,productIdentity=?,settleDate=?,panIn=?,uploadRiskFlag=?,uploadBatchFlag=?,arpc=?,currencyCode=?,signMobile=?,orderNumber=? where _id=?", 
            		new Object[] {
	            		transaction.getTrace(), transaction.getPan(), Integer.valueOf(transaction.getEntryMode() & 0xFF), Byte.valueOf(transaction.getPinMode()), 
	            		transaction.getExpiry(), transaction.getTransType(), transaction.getTransYear(), transaction.getTransDate(), transaction.getTransTime(), transaction.getAuthCode(), transaction.getRrn(), transaction.getOper(), transaction.getCardOrganization(), 
	            		transaction.getAcquirerCode(), transaction.getAcquirerID(), transaction.getIssuerID(), Byte.valueOf(transaction.getAuthType()), transaction.getAuthBankCode(), Integer.valueOf(transaction.getTransAmount()), 
	            		Integer.valueOf(transaction.getTipAmount()), transaction.getHostText1(), transaction.getHostText2(), transaction.getHostText3(), Integer.valueOf(transaction.getIDType()), transaction.getIDNumber(), transaction.getCvn(), 
	            		transaction.getMobileNumber(), transaction.getRsvNumber(), Integer.valueOf(transaction.getInstallment()), transaction.getGoodsCode(), Byte.valueOf(transaction.getFeePayType()), 
	            		Integer.valueOf(transaction.getFirstTermAmount()), Integer.valueOf(transaction.getFee()), Integer.valueOf(transaction.getFirstTermFee()), 
	            		Integer.valueOf(transaction.getPerTermFee()), Byte.valueOf(transaction.getBonusType()), Integer.valueOf(transaction.getBonus()), Integer.valueOf(transaction.getSelfPayAmount()), 
	            		Long.valueOf(transaction.getBalance()), Byte.valueOf(transaction.getCsn()), transaction.getUnpredictableNumber(), transaction.getTc(), transaction.getArqc(), transaction.getTvr(), transaction.getAid(), transaction.getTsi(), 
	            		transaction.getAppLabel(), transaction.getAppName(), transaction.getAip(), transaction.getIad(), Integer.valueOf(transaction.getEcBalance()), transaction.getScriptResult(), transaction.getAtc(), transaction.getIccData(), 
	            		Integer.valueOf(transaction.getOldTrace()), Integer.valueOf(transaction.getOldBatch()), transaction.getOldTransDate(), transaction.getOldRrn(), transaction.getOldAuthCode(), transaction.getOldTID(), 
	            		Byte.valueOf(transaction.getVoidFlag()), Byte.valueOf(transaction.getAdjustFlag()), Byte.valueOf(transaction.getOfflineFlag()), Byte.valueOf(transaction.getBatchFlag()), transaction.getTrack2Data(), 
	            		transaction.getTrack3Data(), Byte.valueOf(transaction.getUploadTransFlag()), Byte.valueOf(transaction.getUploadSignFlag()), Byte.valueOf(transaction.getUploadTransTimes()), Byte.valueOf(transaction.getUploadSignTimes()), 
	            		transaction.getSign(), transaction.getCardHolderName(), transaction.getTid(), transaction.getMid(), Integer.valueOf(transaction.getBatchNumber()), transaction.getMerchantName(), transaction.getTermCap(), transaction.getProductIdentity(), transaction.getSettleDate(), 
	            		transaction.getPanIn(), Byte.valueOf(transaction.getUploadRiskFlag()), Byte.valueOf(transaction.getUploadBatchFlag()), transaction.getArpc(), transaction.getCurrencyCode(), transaction.getSignMobile(), transaction.getOrderNumber(),
	            		transaction.getId() });
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Sets voidFlag to 1 on every row with this trace. Afterwards the typed branches of findTrans
     * skip those rows, while its transType -1 branch still returns them.
     */
    public void markVoided(int trace) {
        this.database.beginTransaction();
        try {
            this.database.execSQL("update trans_detail set voidFlag=1 where trace=?", 
            		new String[] { String.valueOf(trace) });
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Targets one row by _id rather than by trace; flag is written as decimal text.
     */
    public void updateAdjustFlag(int id, int flag) {
        this.database.beginTransaction();
        try {
            this.database.execSQL("update trans_detail set adjustFlag=? where _id=?", 
            		new String[] { String.valueOf(flag), String.valueOf(id) });
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Keyed by trace, not _id, so every row sharing the trace gets the same uploadSignFlag and
     * sign; all other columns are left as they are.
     */
    public void updateSign(Transaction transaction) {
        this.database.beginTransaction();
        try {
            this.database.execSQL("update trans_detail set uploadSignFlag=?,sign=? where trace=?", 
            		new Object[] {
            			Byte.valueOf(transaction.getUploadSignFlag()), transaction.getSign(), Integer.valueOf(transaction.getTrace()) });
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Writes only signMobile, matching rows by trace like updateSign does.
     */
    public void updateSignMobile(Transaction transaction) {
        this.database.beginTransaction();
        try {
            this.database.execSQL("update trans_detail set signMobile=? where trace=?", 
            		new Object[] {
            			transaction.getSignMobile(), Integer.valueOf(transaction.getTrace()) });
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Also resets uploadTransTimes to 0, so each status change restarts the retry count. A status
     * of 2 makes the row visible to countUnsent and queryUnsuccessful, a status of 3 to
     * countRejected and queryDenied, and 0 keeps an offlineFlag=1 row in the queryOffline results.
     */
    public void updateUploadTransFlag(int id, byte status) {
        this.database.beginTransaction();
        try {
            this.database.execSQL("update trans_detail set uploadTransTimes=0,uploadTransFlag=? where _id=?", 
            		new String[] { String.valueOf(status), String.valueOf(id) });
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Changes only the counter; the byte parameter limits it to -128..127, and String.valueOf
     * writes it as signed text, so (byte) 200 is stored as -56.
     */
    public void updateUploadTransTimes(int id, byte times) {
        this.database.beginTransaction();
        try {
            this.database.execSQL("update trans_detail set uploadTransTimes=? where _id=?", 
            		new String[] { String.valueOf(times), String.valueOf(id) });
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Sets the flag that countPendingSign, queryUnsignedExcept and queryUnsignedOrPending filter
     * on (0, or 0 and 2).
     */
    public void updateUploadSignFlag(int id, byte status) {
        this.database.beginTransaction();
        try {
            this.database.execSQL("update trans_detail set uploadSignFlag=? where _id=?", 
            		new String[] { String.valueOf(status), String.valueOf(id) });
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Rows set to anything other than 0 drop out of every queryBatch and queryRisk list, which
     * shifts the positions of the rows that follow.
     */
    public void updateUploadBatchFlag(int id, byte status) {
        this.database.beginTransaction();
        try {
            this.database.execSQL("update trans_detail set uploadBatchFlag=? where _id=?", 
            		new String[] { String.valueOf(status), String.valueOf(id) });
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Reads at most one row into transaction and returns whether one was found. transTypeAlt only
     * matters when transType is not -1.
     */
    public boolean findTrans(int trace, byte transType, byte transTypeAlt, Transaction transaction) {
        // A zero or negative trace ignores both type arguments and returns the row with the
        // highest _id.
        if (trace <= 0) {
            return findLatest(transaction);
        }
        // -1 matches any transaction type and, unlike the other branches, also returns rows
        // already marked as voided.
        if (transType == -1) {
            this.cursor = this.database.rawQuery(
            		"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail where trace=?", 
            		new String[] { String.valueOf(trace) });
        } else if (transType >= 0 && transTypeAlt == -1) {
            // A single type, restricted to rows whose voidFlag is 0.
            this.cursor = this.database.rawQuery(
            		"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail where trace=? and transType=? and voidFlag=0", 
            		new String[] { String.valueOf(trace), String.valueOf(transType) });
        } else {
            // Any other combination, including a negative transType other than -1, matches either
            // of the two types on rows that are not voided; for example, trace 12 with types 3 and
            // 23 returns the first non-voided row of either type.
            this.cursor = this.database.rawQuery(
            		"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail where trace=? and (transType=? or transType=?) and voidFlag=0", 
            		new String[] { String.valueOf(trace), String.valueOf(transType), String.valueOf(transTypeAlt) });
        }
        // 65537 is 0x10000 plus action 1. Because a new cursor starts before the first row,
        // moveToNext lands on row 0, and the 0x10000 bit closes the cursor after that row is read.
        // With no order by, if several rows match, the one SQLite returns first is used.
        return moveCursor(transaction, 65537, 0);
    }

    /**
     * Sorting by _id descending puts the most recently assigned _id first; an empty table returns
     * false.
     */
    public boolean findLatest(Transaction detail) {
        this.cursor = this.database.rawQuery(
        		"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail order by _id desc", 
                null);
        // 65536 is action 0 (first row) with the close bit set, so the cursor is closed once the
        // row has been read.
        return moveCursor(detail, 65536, 0);
    }

    /**
     * Counts rows by uploadSignFlag, not uploadTransFlag; with includeFailed it counts the same
     * rows that queryUnsignedOrPending returns.
     */
    public long countPendingSign(boolean includeFailed) {
        String sql = "select count(*) from trans_detail where uploadSignFlag=0";
        if (includeFailed) {
            // The where clause has no other condition, so adding OR without parentheses does not
            // change what the first test means.
            sql = String.valueOf(sql) + " or uploadSignFlag=2";
        }
        this.cursor = this.database.rawQuery(sql, null);
        // count(*) always yields exactly one row, so this succeeds even on an empty table and the
        // result is 0.
        this.cursor.moveToFirst();
        // Read and closed here, but the shared field still refers to this cursor, replacing
        // whatever list cursor was open before.
        long count = this.cursor.getLong(0);
        this.cursor.close();
        return count;
    }

    public long countUnsent() {
        // Counts the rows that queryUnsuccessful walks; the status 2 is set through
        // updateUploadTransFlag.
        this.cursor = this.database.rawQuery("select count(*) from trans_detail where uploadTransFlag=2", null);
        this.cursor.moveToFirst();
        long count = this.cursor.getLong(0);
        this.cursor.close();
        return count;
    }

    public long countRejected() {
        // Counts the rows that queryDenied walks, those with uploadTransFlag 3.
        this.cursor = this.database.rawQuery("select count(*) from trans_detail where uploadTransFlag=3", null);
        this.cursor.moveToFirst();
        long count = this.cursor.getLong(0);
        this.cursor.close();
        return count;
    }

    /**
     * Copies the row under the cursor into transaction, field by field. It does not move the
     * cursor; moveCursor must have positioned it on a valid row first.
     */
    private boolean bindCurrent(
    		Transaction transaction, boolean dispose) {
        // _id is located by name; every other column is read by a fixed index that assumes the
        // select lists _id and then the 86 columns exactly as in the query strings, so index k is
        // the k-th name after _id. A NULL integer column reads as 0 and a NULL text column as
        // null.
        transaction.setId(this.cursor.getInt(this.cursor
        			.getColumnIndex("_id")));
        
        transaction.setTrace(this.cursor.getInt(1));
        
        transaction.setPan(this.cursor.getString(2));
        
        // Byte columns are read as short and narrowed, so a stored entryMode of 152 comes back as
        // the byte -104, the value insert masked it from.
        transaction.setEntryMode((byte) this.cursor.getShort(3));
        transaction.setPinMode((byte) this.cursor.getShort(4));
        
        transaction.setExpiry(this.cursor.getString(5));
        
        transaction.setTransType(this.cursor.getInt(6));
        
        transaction.setTransYear(this.cursor.getString(7));
        transaction.setTransDate(this.cursor.getString(8));
        transaction.setTransTime(this.cursor.getString(9));
        transaction.setAuthCode(this.cursor.getString(10));
        transaction.setRrn(this.cursor.getString(11));
        transaction.setOper(this.cursor.getString(12));
        transaction.setCardOrganization(this.cursor.getString(13));
        transaction.setAcquirerCode(this.cursor.getString(14));
        transaction.setAcquirerID(this.cursor.getString(15));
        transaction.setIssuerID(this.cursor.getString(16));
        transaction.setAuthType((byte) this.cursor.getShort(17));
        transaction.setAuthBankCode(this.cursor.getString(18));
        transaction.setTransAmount(this.cursor.getInt(19));
        transaction.setTipAmount(this.cursor.getInt(20));
        transaction.setHostText1(this.cursor.getString(21));
        transaction.setHostText2(this.cursor.getString(22));
        
        transaction.setHostText3(this.cursor.getString(23));
        
        // Narrowed to a byte and widened back to int, so any stored IDType outside -128..127
        // changes on read; for example, 200 becomes -56.
        transaction.setIDType((int) (byte) this.cursor.getShort(24));
        transaction.setIDNumber(this.cursor.getString(25));
        transaction.setCvn(this.cursor.getString(26));
        transaction.setMobileNumber(this.cursor.getString(27));
        transaction.setRsvNumber(this.cursor.getString(28));
        transaction.setInstallment(this.cursor.getInt(29));
        transaction.setGoodsCode(this.cursor.getString(30));
        transaction.setFeePayType((byte) this.cursor.getShort(31));
        transaction.setFirstTermAmount(this.cursor.getInt(32));
        transaction.setFee(this.cursor.getInt(33));
        transaction.setFirstTermFee(this.cursor.getInt(34));
        transaction.setPerTermFee(this.cursor.getInt(35));
        transaction.setBonusType((byte) this.cursor.getShort(36));
        transaction.setBonus(this.cursor.getInt(37));
        transaction.setSelfPayAmount(this.cursor.getInt(38));
        // Read as a long, matching the Long that insert and update bind.
        transaction.setBalance(this.cursor.getLong(39));
        transaction.setCsn((byte) this.cursor.getShort(40));
        transaction.setUnpredictableNumber(this.cursor.getString(41));
        transaction.setTc(this.cursor.getString(42));
        transaction.setArqc(this.cursor.getString(43));
        transaction.setTvr(this.cursor.getString(44));
        transaction.setAid(this.cursor.getString(45));
        transaction.setTsi(this.cursor.getString(46));
        transaction.setAppLabel(this.cursor.getString(47));
        transaction.setAppName(this.cursor.getString(48));
        transaction.setAip(this.cursor.getString(49));
        transaction.setIad(this.cursor.getString(50));
        transaction.setEcBalance(this.cursor.getInt(51));
        transaction.setScriptResult(this.cursor.getString(52));
        transaction.setAtc(this.cursor.getString(53));
        transaction.setIccData(this.cursor.getString(54));
        transaction.setOldTrace(this.cursor.getInt(55));
        transaction.setOldBatch(this.cursor.getInt(56));
        transaction.setOldTransDate(this.cursor.getString(57));
        transaction.setOldRrn(this.cursor.getString(58));
        transaction.setOldAuthCode(this.cursor.getString(59));
        transaction.setOldTID(this.cursor.getString(60));
        transaction.setVoidFlag((byte) this.cursor.getShort(61));
        transaction.setAdjustFlag((byte) this.cursor.getShort(62));
        transaction.setOfflineFlag((byte) this.cursor.getShort(63));
        transaction.setBatchFlag((byte) this.cursor.getShort(64));
        transaction.setTrack2Data(this.cursor.getString(65));
        transaction.setTrack3Data(this.cursor.getString(66));
        transaction.setUploadTransFlag((byte) this.cursor.getShort(67));
        transaction.setUploadSignFlag((byte) this.cursor.getShort(68));
        transaction.setUploadTransTimes((byte) this.cursor.getShort(69));
        transaction.setUploadSignTimes((byte) this.cursor.getShort(70));
        // The signature is stored and returned as raw bytes.
        transaction.setSign(this.cursor.getBlob(71));
        transaction.setCardHolderName(this.cursor.getString(72));
        transaction.setTid(this.cursor.getString(73));
        transaction.setMid(this.cursor.getString(74));
        transaction.setBatchNumber(this.cursor.getInt(75));
        transaction.setMerchantName(this.cursor.getString(76));
        transaction.setTermCap(this.cursor.getString(77));
        transaction.setProductIdentity(this.cursor.getString(78));
        transaction.setSettleDate(this.cursor.getString(79));
        transaction.setPanIn(this.cursor.getString(80));
        transaction.setUploadRiskFlag((byte) this.cursor.getShort(81));
        transaction.setUploadBatchFlag((byte) this.cursor.getShort(82));
        transaction.setArpc(this.cursor.getString(83));
        transaction.setCurrencyCode(this.cursor.getString(84));
        transaction.setSignMobile(this.cursor.getString(85));
        transaction.setOrderNumber(this.cursor.getString(86));
        // Set only by callers that read a single row (findTrans, findLatest); list queries leave
        // the cursor open so moveNext and movePrevious can continue.
        if (dispose) {
            this.cursor.close();
        }
        // Always true; every case that can fail is rejected in moveCursor before this method runs.
        return true;
    }

    /**
     * Opens every row ordered by _id and loads the first one. In descending order the first row
     * has the highest _id, and moveNext then moves toward lower ids.
     */
    public boolean queryAll(Transaction transaction, boolean descending) {
        return queryRaw(
        		"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail order by _id" + 
                		(descending ? " desc" : ""), transaction);
    }

    /**
     * Offline rows with entryMode 1 or 2 whose uploadTransFlag is still 0, oldest _id first; there
     * is no card-organization filter.
     */
    public boolean queryOfflineMagstripe(Transaction transaction) {
        return queryRaw(
        		"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail where offlineFlag=1 and (entryMode=1 or entryMode=2) and uploadTransFlag=0 order by _id", 
              transaction);
    }
    
    /**
     * Same as queryOfflineMagstripe but for entryMode 5, 7 or 152; 152 matches because insert
     * masks entryMode to 0..255.
     */
    public boolean queryOfflineIc(Transaction transaction) {
        return queryRaw(
        		"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail where offlineFlag=1 and (entryMode=5 or entryMode=7 or entryMode=152) and uploadTransFlag=0 order by _id", 
              transaction);
    }

    /**
     * Rows with uploadSignFlag 0 other than the given trace. The int is concatenated into the SQL
     * as decimal text, so trace 42 adds trace<>42.
     */
    public boolean queryUnsignedExcept(Transaction transaction, int trace) {
        return queryRaw(
        		"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail where uploadSignFlag=0 and trace<>" + 
            			trace + " order by _id", transaction);
    }

    /**
     * The rows counted by countPendingSign(true), in ascending _id order, with the cursor left
     * open for moveNext.
     */
    public boolean queryUnsignedOrPending(Transaction transaction) {
        return queryRaw(
        		"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail where uploadSignFlag=0 or uploadSignFlag=2 order by _id", 
                transaction);
    }

    /**
     * 0 excludes rows whose organization is CUP, 1 keeps only those, and any other value leaves
     * the query unchanged. A NULL cardOrganization fails both the = and the <> comparison in SQL,
     * so such rows appear only when no filter is added.
     */
    private String appendCardOrganization(String sql, int organization) {
        switch (organization) {
            case 0:
                // Appended after the base where clause, and each base query puts its OR terms in
                // parentheses, so this AND applies to the whole condition.
                sql = String.valueOf(sql) + " and cardOrganization<>'CUP'";
                break;
            case 1:
                sql = String.valueOf(sql) + " and cardOrganization='CUP'";
                break;
        }
        return sql;
    }

    /**
     * Loads only the row at zero-based position batchIndex of the filtered list, running the query
     * again on every call. If the caller sets uploadBatchFlag on a row between calls, the list
     * shrinks: with rows A, B and C at positions 0 to 2, once A is flagged, B moves to position 0.
     * An index at or past the end returns false.
     */
    public boolean queryBatchOfflineMagstripe(Transaction transaction, int organization, int batchIndex) {
        return queryRawAt(
        		String.valueOf(
        			appendCardOrganization(
        				"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail where offlineFlag=1 and uploadBatchFlag=0 and (entryMode=1 or entryMode=2)", 
                                organization)) + " order by _id", 
                transaction, batchIndex);
    }

    /**
     * Offline rows with entryMode 5, 7 or 152 not yet marked in uploadBatchFlag, read by position
     * as in queryBatchOfflineMagstripe.
     */
    public boolean queryBatchOfflineIc(Transaction transaction, int organization, int batchIndex) {
        return queryRawAt(
        		String.valueOf(
        			appendCardOrganization(
        				"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail where offlineFlag=1 and uploadBatchFlag=0 and (entryMode=5 or entryMode=7 or entryMode=152)", 
                                organization)) + " order by _id", 
                transaction, batchIndex);
    }

    /**
     * Selects rows with offlineFlag 0 that are not yet batch-flagged. It keeps transType 13, 18 or
     * 21 whatever their entry mode, and otherwise only entryMode 1 or 2 rows whose transType is
     * outside the listed exclusions. Types 3, 23 and 6, which are among those exclusions, are
     * taken by queryBatchMagstripeRefunds and queryBatchMagstripeAuthSettles.
     */
    public boolean queryBatchOfflineOther(Transaction transaction, int organization, int batchIndex) {
        return queryRawAt(
        		String.valueOf(
        			appendCardOrganization(
        				"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail where offlineFlag=0 and uploadBatchFlag=0 and (   transType=13 or transType=18 or transType=21 or ( (entryMode=1 or entryMode=2) and transType<>3 and transType<>23 and transType<>28 and transType<>6 and transType<>33 and transType<>4 and transType<>29 and transType<>5 and transType<>30 and transType<>40 and transType<>44))", 
                                organization)) + " order by _id", 
                transaction, batchIndex);
    }

    /**
     * Rows with entryMode 1 or 2 and transType 3 or 23, with no offlineFlag test, so offline and
     * online rows both qualify.
     */
    public boolean queryBatchMagstripeRefunds(Transaction transaction, int organization, int batchIndex) {
        return queryRawAt(
        		String.valueOf(
        			appendCardOrganization(
        				"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail where (entryMode=1 or entryMode=2) and uploadBatchFlag=0 and (transType=3 or transType=23)", 
                                organization)) + " order by _id", 
                transaction, batchIndex);
    }

    /**
     * Rows with entryMode 1 or 2 and transType 6, again without an offlineFlag test.
     */
    public boolean queryBatchMagstripeAuthSettles(Transaction transaction, int organization, int batchIndex) {
        return queryRawAt(
        		String.valueOf(
        			appendCardOrganization(
        				"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail where (entryMode=1 or entryMode=2) and uploadBatchFlag=0 and (transType=6)", 
                                organization)) + " order by _id", 
                transaction, batchIndex);
    }

    /**
     * Rows with entryMode 5, 7 or 152 and transType 3, 23, 48 or 36.
     */
    public boolean queryBatchIcRefunds(Transaction transaction, int organization, int batchIndex) {
        return queryRawAt(
        		String.valueOf(
        			appendCardOrganization(
        				"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail where (entryMode=5 or entryMode=7 or entryMode=152) and uploadBatchFlag=0 and (transType=3 or transType=23 or transType=48 or transType=36)", 
                                organization)) + " order by _id", 
                transaction, batchIndex);
    }

    /**
     * Rows with entryMode 5, 7 or 152 and transType 6 or 53.
     */
    public boolean queryBatchIcAuthSettles(Transaction transaction, int organization, int batchIndex) {
        return queryRawAt(
        		String.valueOf(
        			appendCardOrganization(
        				"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail where (entryMode=5 or entryMode=7 or entryMode=152) and uploadBatchFlag=0 and (transType=6 or transType=53)", 
                                organization)) + " order by _id", 
                transaction, batchIndex);
    }

    /**
     * Online rows with entryMode 5 or 152 of the listed types whose uploadRiskFlag is -1; this
     * matches because insert stores byte flags with their sign. There is no card-organization
     * filter here.
     */
    public boolean queryRiskPending(Transaction transaction, int batchIndex) {
        return queryRawAt(
        		"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail where offlineFlag=0 and (entryMode=5 or entryMode=152) and uploadBatchFlag=0 and (transType=1 or transType=17 or transType=20 or transType=4 or transType=37) and uploadRiskFlag=-1 order by _id", 
                transaction, batchIndex);
    }

    /**
     * Rows whose uploadRiskFlag is 0 or above and that are not yet batch-flagged, read by
     * position.
     */
    public boolean queryRiskNotNegative(Transaction transaction, int batchIndex) {
        return queryRawAt(
        		"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail where uploadRiskFlag>=0 and uploadBatchFlag=0 order by _id", 
                transaction, batchIndex);
    }

    /**
     * Reads the first row with uploadTransFlag 2 and leaves the cursor open for moveNext.
     * countUnsent counts the same rows.
     */
    public boolean queryUnsuccessful(Transaction transaction) {
        return queryRaw(
        		"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail where uploadTransFlag=2 order by _id", 
                transaction);
    }

    /**
     * Same as above for uploadTransFlag 3, the rows countRejected counts.
     */
    public boolean queryDenied(Transaction transaction) {
        return queryRaw(
        		"select _id,trace,pan,entryMode,pinMode,expiry,transType,transYear,transDate,transTime,authCode,rrn,oper,cardOrganization,acquirerCode,acquirerID,issuerID,authType,authBankCode,transAmount,tipAmount,hostText1,hostText2,hostText3,IDType,IDNumber,cvn,mobileNumber,rsvNumber,installment,goodsCode,feePayType,firstTermAmount,fee,firstTermFee,perTermFee,bonusType,bonus,selfPayAmount,balance,csn,unpredictableNumber,tc,arqc,tvr,aid,tsi,appLabel,appName,aip,iad,ecBalance,scriptResult,atc,iccData,oldTrace,oldBatch,oldTransDate,oldRrn,oldAuthCode,oldTID,voidFlag,adjustFlag,offlineFlag,batchFlag,track2Data,track3Data,uploadTransFlag,uploadSignFlag,uploadTransTimes,uploadSignTimes,sign,cardHolderName,tid,mid,batchNumber,merchantName,termCap,productIdentity,settleDate,panIn,uploadRiskFlag,uploadBatchFlag,arpc,currencyCode,signMobile,orderNumber from trans_detail where uploadTransFlag=3  order by _id", 
                transaction);
    }

    /**
     * -1 when no query is open; moveCursor treats -1 and 0 alike as having no rows.
     */
    public int getCount() {
        return this.cursor == null ? -1 : this.cursor.getCount();
    }

    /**
     * Runs any select without bind arguments and loads its first row. The select must list _id and
     * then the columns in bindCurrent's order, or fields are filled from the wrong columns. The
     * cursor stays open for moveNext and movePrevious.
     */
    public boolean queryRaw(String sql, Transaction transaction) {
        this.cursor = this.database.rawQuery(sql, null);
        return moveCursor(transaction, 0, 0);
    }

    /**
     * Returns false once past the last row, and the cursor stays open in that case, so closeCursor
     * is still needed to release it.
     */
    public boolean moveNext(Transaction transaction) {
        if (this.cursor == null) {
            return false;
        }
        return moveCursor(transaction, 1, 0);
    }

    /**
     * Steps back one row; calling it on the first row returns false and leaves the cursor open.
     */
    public boolean movePrevious(Transaction transaction) {
        if (this.cursor == null) {
            return false;
        }
        return moveCursor(transaction, 2, 0);
    }

    /**
     * Releases any cursor left open by an earlier query before replacing it, then jumps directly
     * to position, which counts from 0.
     */
    public boolean queryRawAt(String sql, Transaction transaction, int position) {
        closeCursor();
        this.cursor = this.database.rawQuery(sql, null);
        return moveCursor(transaction, 3, position);
    }

    /**
     * Setting the field to null makes getCount return -1 and makes moveNext and movePrevious
     * return false without touching a closed cursor.
     */
    public void closeCursor() {
        if (this.cursor != null) {
            this.cursor.close();
            this.cursor = null;
        }
    }

    // Low 4 bits of action: 0 first, 1 next, 2 previous, 3 given position;
    // bit 0x10000 closes the cursor once the row has been read or the move failed.
    private boolean moveCursor(Transaction transaction, int action, int positionIndex) {
        boolean dispose;
        // Checked before any move, so an empty result is never bound into the Transaction.
        int count = getCount();
        if (count > 0) {
            // Example: 65537 & 65536 is 65536, so the close bit is set; a plain 1 gives 0, so the
            // cursor stays open.
            dispose = (action & 65536) == 65536;
            // Only the low four bits choose the move; 65537 & 15 is 1, the next-row action.
            if ((action & 15) == 0) {
                if (!this.cursor.moveToFirst()) {
                    if (dispose) {
                        closeCursor();
                    }
                    return false;
                }
            } else if ((action & 15) == 1) {
                if (!this.cursor.moveToNext()) {
                    if (dispose) {
                        closeCursor();
                    }
                    return false;
                }
            } else if ((action & 15) == 2) {
                if (!this.cursor.moveToPrevious()) {
                    if (dispose) {
                        closeCursor();
                    }
                    return false;
                }
            } else if ((action & 15) != 3 || !this.cursor.moveToPosition(positionIndex)) {
                if (dispose) {
                    closeCursor();
                }
                return false;
            }
            // The move succeeded, so the row is copied; bindCurrent closes the cursor if the close
            // bit was set.
            return bindCurrent(transaction, dispose);
        }
        // No rows, or no cursor at all: the cursor is closed and cleared whatever the close bit
        // says, so an empty list query leaves nothing open.
        closeCursor();
        return false;
    }

    // The names callers use for the methods above
    public boolean queryFirst(Transaction transaction, boolean descending) { return queryAll(transaction, descending); }
    /**
     * Identical to queryFirst; both open the full table in _id order.
     */
    public boolean loadFirst(Transaction transaction, boolean descending) { return queryAll(transaction, descending); }
    /**
     * Same as moveNext; callers loop on it until it returns false.
     */
    public boolean loadNext(Transaction transaction) { return moveNext(transaction); }
    public boolean loadPrevious(Transaction transaction) { return movePrevious(transaction); }
    /**
     * Releases the shared cursor, not the database.
     */
    public void close() { closeCursor(); }
    /**
     * Same as saveTrans; both add a new row through insert.
     */
    public void save(Transaction transaction) { insert(transaction); }
    public void saveTrans(Transaction transaction) { insert(transaction); }
    public void delete(Integer trace) { deleteByTrace(trace); }
    /**
     * Through updateUploadTransFlag, so it also resets uploadTransTimes to 0.
     */
    public void setUploadStatus(int id, byte status) { updateUploadTransFlag(id, status); }
    /**
     * Changes only uploadTransTimes; the status is left as it is.
     */
    public void updateRetryCount(int id, byte times) { updateUploadTransTimes(id, times); }
    public void setSignStatus(int id, byte status) { updateUploadSignFlag(id, status); }
    public void setBatchStatus(int id, byte status) { updateUploadBatchFlag(id, status); }
    /**
     * Despite the name, counts by uploadSignFlag through countPendingSign, not by uploadTransFlag.
     */
    public long countUnuploaded(boolean includeFailed) { return countPendingSign(includeFailed); }
    public boolean queryPendingSignature(Transaction transaction) { return queryUnsignedOrPending(transaction); }
    /**
     * The trace given here is the one excluded from the results.
     */
    public boolean querySignature(Transaction transaction, int trace) { return queryUnsignedExcept(transaction, trace); }
    /**
     * Returns the position-selected row of queryBatchOfflineOther, including its card-organization
     * filter.
     */
    public boolean queryForPack(Transaction transaction, int organization, int batchIndex) { return queryBatchOfflineOther(transaction, organization, batchIndex); }
}
