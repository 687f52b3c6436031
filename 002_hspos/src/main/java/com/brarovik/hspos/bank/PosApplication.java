/*
 * Holds the state shared by the steps of a payment transaction: the live Trans record and a backup
 * it can be swapped with, the transaction type with its TransTypeInfo flags, a phase byte, the
 * settings store, settlement totals in two slots per merchant account, and DAOs over one writable
 * SQLite database. Startup runs initComponents, resetState and initTerminal, in that order. Flow
 * code sets the type and phase, checks isResponseAcceptable, then calls finishTrans or
 * handleTransEnd to store the record and add it to the current batch. saveReversal and
 * deleteReversal keep the reversal file. Many later methods only forward to a core method under
 * another name.
 */
package com.brarovik.hspos.bank;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.util.AmountFormatter;
import com.brarovik.util.EventSender;
import com.brarovik.util.FieldPadder;
import com.brarovik.hspos.api.HuashiApi;
import com.brarovik.hspos.api.SettleInfo;
import com.brarovik.hspos.api.TransInfo;
import com.brarovik.hspos.store.ReversalStore;
import com.brarovik.hspos.store.TransStore;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.controller.ControllerProtocol;
import com.brarovik.hspos.db.AbrTransDao;
import com.brarovik.hspos.db.AidParam;
import com.brarovik.hspos.db.CapkParam;
import com.brarovik.hspos.db.AidDao;
import com.brarovik.hspos.db.BlacklistDao;
import com.brarovik.hspos.db.CupTransDao;
import com.brarovik.hspos.db.DatabaseOpenHelper;
import com.brarovik.hspos.db.DetailDao;
import com.brarovik.hspos.db.FailTransDao;
import com.brarovik.hspos.db.Operator;
import com.brarovik.hspos.db.OperatorDao;
import com.brarovik.hspos.db.ParamDao;
import com.brarovik.hspos.db.ScriptResultDao;
import com.brarovik.hspos.db.SettleDao;
import com.brarovik.hspos.db.Trans;
import com.brarovik.hspos.db.TransDetailDao;
import com.brarovik.hspos.emv.TransTypeInfo;
import com.brarovik.hspos.emv.TransactionTypes;
import com.brarovik.hspos.iso.RespCode;
import com.brarovik.hspos.iso.ResponseCodes;
import com.brarovik.hspos.service.EMVFunction;
import com.brarovik.hspos.service.LEDControl;
import com.brarovik.hspos.settlement.SettlementTotals;
import com.brarovik.hspos.settings.SettingsStore;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class PosApplication extends Application implements ControllerProtocol, DefaultBytes {

    private final String logTag = PosApplication.class.getSimpleName();
    /**
     * Set by the two-argument constructor and by onCreate; getInstance returns whichever ran last,
     * and null before either has run.
     */
    private static PosApplication instance;
    public Context context;
    public boolean autoSettle = false;
    /**
     * -1 means no type; setTransType keeps transTypeInfo in step with this value.
     */
    private int transType = -1;
    /**
     * The TransactionTypes row for transType, or null. isTransFlagSet reads its flags, so a null
     * row makes every flag test false.
     */
    private TransTypeInfo transTypeInfo;
    /**
     * resetState sets it to 3; isResponseAcceptable, isSpecialResponse and recoverUnfinished each
     * choose their case by it.
     */
    private byte phase;
    private int errorCode;
    private SharedPreferences configPrefs;
    private Calendar calendar;
    /**
     * Holds the signed-in operator code, which verifyPassword stores; checkPermissionLevel grades
     * it, with "00" and "99" getting the higher grades.
     */
    private String pin = "";
    /**
     * The first merchant account's two slots, backed by the preferences batchInfo1 and batchInfo2;
     * settings int 1 picks the current one.
     */
    private SettlementTotals[] batchInfos = new SettlementTotals[2];
    public DatabaseOpenHelper dbHelper = null;
    public SQLiteDatabase database = null;
    public boolean terminalLocked = false;
    public String lockedOperatorNo = "";
    public List<Operator> operators;
    public Trans trans;
    /**
     * Holds the record parked by saveTransType until restoreTransType swaps it back; swapTrans
     * exchanges the two objects.
     */
    private Trans backupTrans;
    /**
     * -1 means no record is parked; any other value is the type that restoreTransType puts back.
     */
    private int savedTransType;
    public SettingsStore terminalParams;
    public TransDetailDao transDao;
    public SettleDao settleDao;
    public DetailDao detailDao;
    public OperatorDao operatorDao;
    public String filesDir;
    public boolean resetPending;
    public int tranStep;
    public int pendingCode;
    public boolean refundSaved = false;
    public boolean settleSent = false;
    /**
     * cupBatchEmpty and abrBatchEmpty are set to true by handleTransEnd at the end of a type-11
     * transaction when the matching DAO holds no rows; nothing in this class sets them back to
     * false.
     */
    public boolean cupBatchEmpty = false;
    public boolean abrBatchEmpty = false;
    public byte subState = (byte) 0;
    public boolean printing = false;
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    /**
     * operatorNo and tempPassword are filled together by selectOperator, and verifyPassword
     * compares the entered password against tempPassword.
     */
    public String operatorNo = "";
    public String tempPassword = "";
    public byte[] tmkData;
    public byte[] pinKey = new byte[16];
    public byte[] pinKeyCheck = new byte[4];
    public byte[] macKey = new byte[8];
    public byte[] macKeyCheck = new byte[4];
    public byte keyIndex = (byte) 0;
    public LEDControl ledControl;
    public ParamDao paramDao = new ParamDao();
    public AidDao aidDao = new AidDao();
    public CupTransDao cupTransDao;
    public AbrTransDao abrTransDao;
    public ScriptResultDao scriptResultDao;
    public int retryCount = 0;
    public byte[] rxBuffer = new byte[300];
    public boolean hasCupBatch = false;
    public boolean hasAbrBatch = false;
    public boolean chipFallback;
    public byte ctrlCode = (byte) 0;
    public boolean commFailed = false;
    public byte cvmResult = (byte) 0;
    public boolean onlineMode;
    public boolean autoReversal;
    /**
     * When this is 2 and the type has flag 32, saveTrans also writes the record through
     * TransStore.
     */
    public byte saveMode = (byte) 0;
    public boolean testMode = false;
    public boolean builtinPinpad = false;
    public boolean noPrintReceipt = false;
    public boolean reversalDeleted = false;
    /**
     * Set only by the two-argument constructor; it stays null when Android creates the object from
     * the manifest.
     */
    public String terminalType = null;

    /**
     * Only ever turns builtinPinpad on, and only for the exact value brarovik.builtin; an empty or
     * different value leaves the field as it was.
     */
    private void detectBuiltinPinpad(){
        String pinpadType = AmountFormatter.getProperty("wp.pinpad.type");
        Log.d(logTag, "pinpad type:"+pinpadType);
        if(!TextUtils.isEmpty(pinpadType) && pinpadType.equals("brarovik.builtin")){
            builtinPinpad = true;
        }
    }

    public PosApplication(Context ctx, String terminalType) {

        // Gives the Application its base context before initComponents reads files and preferences
        // through this.context. Unlike onCreate, this path does not set HuashiApi.appState.
        attachBaseContext(ctx);
        instance = this;
        this.context = ctx;
        this.terminalType =terminalType;
        this.initComponents();
        this.resetState();
        this.initTerminal();
    }
    /**
     * Android creates the manifest's application with this constructor; onCreate then starts the terminal.
     */
    public PosApplication() {
    }

    /**
     * The manifest's application class: created once, before any activity or service, so the
     * start runs here with this object as the context, and HuashiApi uses the same state.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.context = this;
        this.initComponents();
        this.resetState();
        this.initTerminal();
        HuashiApi.appState = this;
    }

    /**
     * Builds the objects in dependency order: the preferences before the SettingsStore and totals
     * that wrap them, the writable database before every DAO, and trans before the aliases point
     * at it. The operator list is read once here, and selectOperator searches this list, not the
     * table.
     */
    private void initComponents() {
        this.ledControl = new LEDControl();
        this.filesDir = this.context.getFilesDir().toString();
        this.configPrefs = this.context.getSharedPreferences("terminalConfig", 0);
        this.terminalParams = new SettingsStore(this.configPrefs);
        this.batchInfos[0] = new SettlementTotals(this.context.getSharedPreferences("batchInfo1", 0));
        this.batchInfos[1] = new SettlementTotals(this.context.getSharedPreferences("batchInfo2", 0));
        // backupBatchInfos is declared further down, but instance field initializers run before
        // any constructor body, so the array already exists when this runs.
        backupBatchInfos[0] = new SettlementTotals(this.context.getSharedPreferences("batchInfo21",
            Context.MODE_PRIVATE));
        backupBatchInfos[1] = new SettlementTotals(this.context.getSharedPreferences("batchInfo22",
            Context.MODE_PRIVATE));
        this.dbHelper = new DatabaseOpenHelper(this.context);
        // One writable handle, shared by every DAO below and by the clear methods through
        // dbHelper.clearTable.
        this.database = this.dbHelper.getWritableDatabase();
        this.transDao = new TransDetailDao(this.database);
        this.settleDao = new SettleDao(this.database);
        this.detailDao = new DetailDao(this.database);
        this.cupTransDao = new CupTransDao(this.database);
        this.abrTransDao = new AbrTransDao(this.database);
        this.scriptResultDao = new ScriptResultDao(this.database);
        this.auxDb = new FailTransDao(this.database);
        this.downloadList = new BlacklistDao(this.database);
        this.operatorDao = new OperatorDao(this.database);
        this.operators = this.operatorDao.queryAll(true);
        this.trans = new Trans();
        this.backupTrans = new Trans();
        // Chained assignment: all six names refer to the same SettingsStore, so a change made
        // through any of them is a change to terminalParams.
        sysInfo = posParams = extraInfo = presetInputs = channelInfo = transStore = terminalParams;
        // Likewise, the three trans-log names share transDao, scriptDb shares scriptResultDao, and
        // the three LED names below share ledControl.
        transDb = transLog = transRecords = transDao;
        scriptDb = scriptResultDao;
        lights = led = screen = ledControl;
        // This must run whenever trans is replaced by another object, which swapTrans does.
        // resetState resets the records in place, so it needs no resync.
        syncTransAliases();
    }

    /**
     * Returns per-transaction state to its starting values: no type, phase 3, no error, no pending
     * code, no saved type, and both records reset in place. The saved type is dropped without
     * swapping the records back; both are reset either way.
     */
    public void resetState() {
        this.setTransType(-1);
        this.phase = (byte) 3;
        this.errorCode = 0;
        this.tranStep = 0;
        this.chipFallback = false;
        this.pendingCode = -1;
        this.resetPending = true;
        this.savedTransType = -1;
        this.onlineMode = false;
        this.autoReversal = false;
        this.noPrintReceipt = false;
        this.trans.reset();
        this.backupTrans.reset();
    }

    /**
     * Loads persisted values into the objects that initComponents made, so it must run after it:
     * first the settings, then the four totals slots, then the controller and EMV parameters, and
     * last the pinpad check.
     */
    private void initTerminal() {
        this.terminalParams.load();
        this.batchInfos[0].load();
        this.batchInfos[1].load();
        backupBatchInfos[0].loadTotals();
        backupBatchInfos[1].loadTotals();
        Controller.initOnce();
        EMVFunction.loadEMVParam();
        detectBuiltinPinpad();
    }

    public static PosApplication getInstance() {
        return instance;
    }

    public int getTransType() {
        return this.transType;
    }

    public int getSavedTransType() {
        return this.savedTransType;
    }

    /**
     * Work is done only when the type changes. A type of 0 or more triggers the TransTypeInfo
     * lookup, and any negative type clears it.
     */
    public void setTransType(int transType) {
        if (this.transType != transType) {
            this.transType = transType;
            this.transTypeInfo = transType > -1 ? TransactionTypes.findByCode(transType) : null;
        }
    }

    public byte getPhase() {
        return this.phase;
    }

    public void setPhase(byte phase) {
        this.phase = phase;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(int errorCode) {
        Log.d(this.logTag, "setErrorCode = " + errorCode);
        this.errorCode = errorCode;
    }

    public String getPin() {
        return this.pin;
    }

    /**
     * Grades a code: empty gives 0, "99" gives 132, "00" gives 130 and anything else gives 1; a
     * null code means the stored one. The grade is kept only if it has every bit of level,
     * otherwise 0 is returned. Example: "00" with level 128 gives 130 & 128 = 128, so 130 is
     * returned; with level 4, 130 & 4 = 0, so 0 is returned.
     */
    public int checkPermissionLevel(String pin, int level) {
        if (pin == null) {
            pin = this.pin;
        }
        int result = TextUtils.isEmpty(pin) ? 0 : pin.equals("99") ? 132 : pin.equals("00") ? 130 : 1;
        if ((result & level) != level) {
            result = 0;
        }
        return result;
    }

    /**
     * Level 0 passes every grade, because x & 0 always equals 0, so this returns the raw grade of
     * the code.
     */
    public int checkPermission(String pin) {
        return this.checkPermissionLevel(pin, 0);
    }

    public int getCurrentPermission() {
        return this.checkPermissionLevel(this.pin,0);
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    /**
     * True only when every bit of flag is set in the type's flags. For example, flags 34 pass flag
     * 32 and flag 2 but not flag 36. Without type info the result is false.
     */
    public boolean isTransFlagSet(int flag) {
        return this.transTypeInfo != null && flag == (this.transTypeInfo.flags&flag) ? true : false;
    }

    public String getLabel() {
        return "";
    }

    /**
     * terminalParams int 1 picks the batch slot and must be 0 or 1. getOtherBatch takes the
     * remaining slot.
     * For the second merchant account (HuashiApi.acctIndex 1, switch 70 off) int 31 picks among
     * its own two slots.
     */
    public SettlementTotals getCurrentBatch() {
        return this.terminalParams.isSecondarySwitchOn(70) || HuashiApi.acctIndex == 0 ? this.batchInfos[this.terminalParams.getInt(1)]
          : this.backupBatchInfos[this.terminalParams.getInt(31)];
    }

    /**
     * 1 - slot maps 0 to 1 and 1 to 0; any other stored slot value gives an index outside the
     * two-element arrays and throws.
     */
    public SettlementTotals getOtherBatch() {
        return this.terminalParams.isSecondarySwitchOn(70) || HuashiApi.acctIndex == 0 ? this.batchInfos[1 - this.terminalParams.getInt(1)]
            : this.backupBatchInfos[1 - this.terminalParams.getInt(31)];
    }

    /**
     * Formats the live record's own year, date and time, not the clock fields that refreshClock
     * fills.
     */
    public String formatTransDateTime(String leading) {
        return formatDateTime(leading, this.trans.getTransYear(), this.trans.getTransDate(), this.trans.getTransTime());
    }

    /**
     * Output is leading, then the first four characters of year, date split into two pairs, and
     * time split into three pairs: YYYY/MM/DD hh:mm:ss. date needs at least four characters and
     * time six, or substring throws. A null leading becomes empty.
     */
    public String formatDateTime(String leading, String year, String date, String time) {
        if (leading == null) {
            leading = "";
        }
        // Each argument pairs with one specifier: %.4s cuts year to four characters, %.2s keeps
        // the first two characters of date and of time, and the substrings supply the remaining
        // pairs.
        return String.format("%s%.4s/%.2s/%s %.2s:%s:%s", new Object[]{leading, year, date, date.substring(2, 4), time, time.substring(2, 4), time.substring(4, 6)});
    }

    /**
     * Builds a format from fieldFlags over the clock fields set by refreshClock: bit 1 adds the
     * year, 2 the month, 4 the day, 8 hh:mm:ss, and bit 128 keeps the separators. Without bit 128
     * the separators are stripped, so flags 15 give 14 digits, yyyyMMddhhmmss. With a null
     * leading, flags 134 give MM/DD. Argument 1 is leading.
     */
    public String formatWithFields(String leading, int fieldFlags) {
        StringBuilder format = new StringBuilder();
        if ((fieldFlags & 1) == 1) {
            format.append("%2$04d");
        }
        if ((fieldFlags & 2) == 2) {
            format.append("/%3$02d");
        }
        if ((fieldFlags & 4) == 4) {
            format.append("/%4$02d");
        }
        // The format starts with a slash only when the year is left out; for example, flags 6
        // build /%3$02d/%4$02d, which loses its first slash here.
        if (format.indexOf("/") == 0) {
            format.deleteCharAt(0);
        }
        if ((fieldFlags & 8) == 8) {
            // The space is added only when a date part comes before the time.
            if (format.length() > 0) {
                format.append(' ');
            }
            format.append("%5$02d:%6$02d:%7$02d");
        }
        // The regex can only remove separators added above, since the %n$0Nd specifiers contain no
        // slash, space or colon. In this branch leading is used only when it is non-empty; with
        // bit 128 set, an empty but non-null leading still gets its slot.
        if ((fieldFlags & 128) == 0) {
            String output = Pattern.compile("[/ :]").matcher(format).replaceAll("");
            if (leading == null || leading.length() <= 0) {
                format = new StringBuilder();
            } else {
                format = new StringBuilder("%1$s");
            }
            format.append(output);
        } else {
            if (leading != null) {
                format.insert(0, "%1$s");
            }
        }
        return String.format(format.toString(), new Object[]{leading, Integer.valueOf(this.year), Integer.valueOf(this.month), Integer.valueOf(this.day), Integer.valueOf(this.hour), Integer.valueOf(this.minute), Integer.valueOf(this.second)});
    }

    /**
     * Reads the clock in the default time zone; the locale affects only calendar rules. MONTH
     * counts from 0, hence the +1. HOUR runs from 0 to 11, with AM_PM 1 for the afternoon, so 3 PM
     * gives 3 + 12 = 15 and hour ranges from 0 to 23.
     */
    public void refreshClock() {
        long current = System.currentTimeMillis();
        this.calendar = Calendar.getInstance(Locale.CHINA);
        this.calendar.setTimeInMillis(current);
        this.year = this.calendar.get(1);
        this.month = this.calendar.get(2) + 1;
        this.day = this.calendar.get(5);
        this.hour = this.calendar.get(10);
        if (this.calendar.get(9) == 1) {
            this.hour += 12;
        }
        this.minute = this.calendar.get(12);
        this.second = this.calendar.get(13);
    }

    /**
     * The first operator whose code matches wins, and tempPassword takes its getPassword()
     * value. No match leaves the previous selection in place.
     */
    public boolean selectOperator(String code) {
        Iterator iterator = this.operators.iterator();
        while (iterator.hasNext()) {
            Operator op = (Operator) iterator.next();
            if (op.getCode().equals(code)) {
                this.operatorNo = code;
                this.tempPassword = op.getPassword();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null on success. Otherwise it returns the wrong-password message when the operator
     * was found, or the wrong-operator-number message when not. An empty operator means the
     * current operatorNo with no lookup, so the last selected password is used. Grades 130 and 132
     * compare against settings strings 7 and 9 instead, even when no operator row matched.
     * password must not be null.
     */
    public String verifyPassword(String operator, String password) {
        boolean found = true;
        if (TextUtils.isEmpty(operator)) {
            operator = this.operatorNo;
        } else {
            found = this.selectOperator(operator);
        }
        String passwordToCheck = found ? tempPassword : null;
        switch (this.checkPermission(operator)) {
            case 130:
                passwordToCheck = this.terminalParams.getString(7);
                break;
            case 132:
                passwordToCheck = this.terminalParams.getString(9);
                break;
        }
        String errorMessage = found ? "密码错" : "操作员编号错";
        // Success unlocks the terminal and makes operator the code that checkPermissionLevel
        // grades from then on.
        if (password.equals(passwordToCheck)) {
            errorMessage = null;
            this.terminalLocked = false;
            this.setPin(operator);
        }
        return errorMessage;
    }

    /**
     * Swaps the live and backup records only when restore equals "a type is saved". A second save
     * before a restore changes nothing, and a restore without a prior save does nothing. The
     * objects are exchanged, not copied.
     */
    private boolean swapTrans(boolean restore) {
        boolean swapped = restore == (this.savedTransType != -1);
        if (swapped) {
            Trans temp = this.trans;
            this.trans = this.backupTrans;
            this.backupTrans = temp;
            syncTransAliases();
        }
        return swapped;
    }

    /**
     * The type is recorded only when the swap happens, so a second save keeps the first type. The
     * live record is now the former backup, while transType itself is left unchanged.
     */
    public void saveTransType() {
        if (this.swapTrans(false)) {
            this.savedTransType = this.transType;
        }
    }

    /**
     * Swaps the parked record back and restores its type, which also refreshes transTypeInfo. It
     * then clears the marker so that the next save can run.
     */
    public void restoreTransType() {
        if (this.swapTrans(true)) {
            this.setTransType(this.savedTransType);
            this.savedTransType = -1;
        }
    }

    /**
     * Type 4 never goes online. A record with offline flag 1 goes online only when it is type 15:
     * type 9 with the flag gives false, while type 15 with it gives true.
     */
    public boolean isOnlineAllowed() {
        return this.trans.getTransType() != 4 && (this.trans.getOfflineFlag() != 1 || this.trans.getTransType() == 15);
    }

    /**
     * Chooses the accepted response codes by phase: 2 allows 00/12/25, 4 and 5 allow 00/94, 6
     * allows only 00, and any other phase uses the default list. In that default case, record type
     * 59 is accepted at once, and types 78 and 81 allow 00/AA.
     */
    public boolean isResponseAcceptable() {
        String acceptResp = "00/10/11/A2/A4/A5/A6";
        switch (getPhase()) {
            case (byte) 2:
                acceptResp ="00/12/25";
                break;
            case (byte) 4:
            case (byte) 5:
                acceptResp ="00/94";
                break;
            case (byte) 6:
                acceptResp = "00";
                break;

            default:
                if (this.trans.getTransType() == 59) {
                    return true;
                }
                if (this.trans.getTransType() == 78 || this.trans.getTransType() == 81) {
                    acceptResp = "00/AA";
                    break;
                }
        }
        // This check runs after the list is chosen but before the code is read, so these CVM cases
        // fail even with response 00; only the type-59 shortcut returns earlier.
        if (this.trans.getCvmType() == 0
                || (this.trans.getCvmType() == 2
                    && (this.trans.getCvmSubType() == 3
                        || this.trans.getCvmSubType() == 4))) {
            return false;
        }
        String resp = FieldPadder.toAscii(trans.getResponseCode());
        // accepted codes are two characters joined by '/', so a real match starts at a multiple of 3
        int idx = resp == null ? 1 : acceptResp.indexOf(resp.substring(0, 2));
        // A null code yields 1 and a code not in the list yields -1; neither is a multiple of 3,
        // so both fail. Example: in phase 2, "25" is found at 6, and 6 % 3 = 0, so it is accepted.
        // The code needs at least two characters.
        if (idx % 3 == 0) {
            return true;
        }
        return false;
    }

    /**
     * True only in phase 3, and only for a response code whose first two bytes are ASCII 1 and 0,
     * that is "10", a code the default list above also accepts. An array shorter than two bytes
     * throws.
     */
    public boolean isSpecialResponse() {
        if (getPhase() != (byte) 3) {
            return false;
        }
        byte[] resp = this.trans.getResponseCode();
        return resp != null && resp[0] == (byte) 49 && resp[1] == (byte) 48;
    }

    /**
     * Stores phase as the reason on the live record, clears reversalDeleted, and writes the record
     * through ReversalStore under filesDir.
     */
    public void saveReversal(byte phase) {
        Log.d(this.logTag, "save reversal: " + phase);
        this.reversalDeleted = false;
        this.trans.setReversalReason(phase);
        ReversalStore.save(this.filesDir, this.trans);
    }

    /**
     * reversalDeleted stays true until the next saveReversal.
     */
    public void deleteReversal() {
        Log.d(this.logTag, "delete reversal");
        this.reversalDeleted = true;
        ReversalStore.delete(this.filesDir);
    }

    /**
     * On account 2 (HuashiApi.acctIndex 1) without switch 70, only the rows of the current trans
     * MID and TID are removed; otherwise the whole table is cleared. The same rule applies in the
     * next two methods.
     */
    public void clearTransDetail() {
        if (!terminalParams.isSecondarySwitchOn(70)
            && HuashiApi.acctIndex == 1) {
            transDao.deleteByMidTid(trans.getMid(), trans.getTid());
        } else {
        this.dbHelper.clearTable(this.database, "trans_detail");
        }
    }

    public void clearFailTrans() {
        if (!terminalParams.isSecondarySwitchOn(70)
            && HuashiApi.acctIndex == 1) {
            auxDb.deleteByMidTid(trans.getMid(), trans.getTid());
        } else {
        this.dbHelper.clearTable(this.database, "fail_trans");
        }
    }

    public void clearScriptResult() {
        if (!terminalParams.isSecondarySwitchOn(70)
            && HuashiApi.acctIndex == 1) {
            scriptResultDao.deleteByMidTid(trans.getMid(), trans.getTid());
        } else {
        this.dbHelper.clearTable(this.database, "script_result");
        }
    }

    /**
     * The database insert always happens; the extra TransStore copy needs both saveMode 2 and type
     * flag 32.
     */
    public void saveTrans() {
        Log.d(this.logTag, "save trans");
        this.transDao.insert(this.trans);
        if (this.saveMode == (byte) 2 && isTransFlagSet(32)) {
            TransStore.save(this.filesDir, this.trans);
        }
    }

    /**
     * Adds the live record to whichever slot getCurrentBatch picks at this moment, so the account
     * and slot settings must already be set; a sync event is sent afterwards.
     */
    public void saveBatch() {
        Log.d(this.logTag, "save batch");
        this.getCurrentBatch().addTrans(this.trans);
        EventSender.send("sync", false);
    }

    /**
     * The batch number is read before setAcctIndex, and the new batch starts at that number + 1 in
     * the slot chosen after it; for example, batch 7 is followed by batch 8. Settings ints 23, 24
     * and 0 then go back to 0.
     */
    public void clearBatch() {
        Log.d(this.logTag, "clear batch");
        int batchNumber = getCurrentBatch().getBatchNumber();
        // 设置当前账号索引
        if (!terminalParams.isSecondarySwitchOn(70)
            && HuashiApi.acctIndex == 1) {
            terminalParams.setAcctIndex(1);
        } else {
        this.terminalParams.setAcctIndex(0);
        }
        getCurrentBatch().startBatch(batchNumber+1);
        this.terminalParams.setInt(23, 0);
        this.terminalParams.setInt(24, 0);
        this.terminalParams.setInt(0, 0);
    }

    /**
     * Marks the row voided rather than removing it; handleTransEnd passes the original trace
     * number here.
     */
    public void deleteTransById(int id) {
        this.transDao.markVoided(id);
    }

    /**
     * Sets the response to "00" (ASCII 48 48) first. For type 16 (the adjust of an offline
     * settle), an original not yet uploaded is rewritten in place as type 9 with the new amount
     * and adjust flag 1, still to be uploaded. Otherwise the old record gains adjust flag 2 and a
     * new type-16 row, to be uploaded, is inserted with the next sequence number. An offline
     * settle (9) and a type 15 get the offline flag that the offline upload looks for. Both paths
     * add to the batch.
     */
    public void finishTrans() {
        this.trans.setResponseCode(new byte[]{48, 48});
        if (getTransType() == 16) {
            // The in-place rewrite as type 9 replaces the stored original, so no new row or
            // sequence number is used and onTransCompleted is not called.
            if (this.trans.getUploadTransFlag() == 0) {
                this.trans.setAdjustFlag((byte) 1);
                this.trans.setTransType(9);
                this.transDao.update(this.trans);
            } else {
                this.transDao.updateAdjustFlag(this.trans.getRecordId(), 2);
                this.trans.setTransType(16);
                this.trans.setAdjustFlag((byte) 0);
                // The sequence number is read before nextSequence advances settings int 22, so the
                // new row gets the current value.
                this.trans.setSequenceNumber(this.terminalParams.getInt(22));
                this.terminalParams.nextSequence();
                this.trans.setUploadTransFlag((byte) 0);
                this.transDao.insert(this.trans);
                getCurrentBatch().onTransCompleted();
            }
            saveBatch();
        } else {
            // Marks the record as still to be uploaded. The counter advances for every type in
            // this branch, but only type 15 copies its value into the record.
            this.trans.setUploadTransFlag((byte) 0);
            if (getTransType() == 9) {
                this.trans.setOfflineFlag((byte) 1);
            }
            if (getTransType() == 15) {
                this.trans.setOfflineFlag((byte) 1);
                this.trans.setSequenceNumber(this.terminalParams.getInt(22));
            }
            this.terminalParams.nextSequence();
            // Types with flag 2 are neither stored nor counted in the batch, although the sequence
            // has already advanced above.
            if (!isTransFlagSet(2)) {
                // The adjusted record gets adjust flag 1 before saveTrans inserts the new row.
                if (getTransType() == 15) {
                    this.transDao.updateAdjustFlag(this.trans.getRecordId(), 1);
                }
                saveTrans();
                saveBatch();
                getCurrentBatch().onTransCompleted();
            }
        }
    }

    /**
     * Does nothing for type 59. Otherwise it removes the reversal file, voids originals, restores
     * the type after type 84, and then either stores the record or, for types 11 and 12, updates
     * the settlement state.
     */
    public void handleTransEnd() {
        if (getTransType() != 59) {
            // A shown code's order (78, 81) is no sale yet: the query that finds it paid (83) is.
            boolean order = this.trans.getTransType() == 78 || this.trans.getTransType() == 81;
            if (isTransFlagSet(32) || getTransType() == 85) {
                Log.d(this.logTag, "delete reversal");
                deleteReversal();
            }
            // These record types mark their original, found by oldTrace, as voided in the detail
            // table.
            if (this.trans.getTransType() == 13
                    || this.trans.getTransType() == 8
                    || this.trans.getTransType() == 27
                    || this.trans.getTransType() == 32
                    || this.trans.getTransType() == 25
                    || this.trans.getTransType() == 21
                    || this.trans.getTransType() == 18) {
                deleteTransById(this.trans.getOldTrace());
            }
            if (getTransType() == 84) {
                Log.d(this.logTag, "末笔查询， 重置交易类型");
                // Settings int 25 holds the type to return to; a negative value leaves both types
                // unchanged.
                int oldTransType = this.terminalParams.getInt(25);
                if (oldTransType >= 0) {
                    setTransType(oldTransType);
                    this.trans.setTransType(oldTransType);
                }
            }
            // A type-83 record takes the application's current type, so it is stored under the
            // flow's type.
            if (this.trans.getTransType() == 83) {
                this.trans.setTransType(getTransType());
            }
            // Flag 2 records are not stored. For types 11 and 12 they only update settlement
            // state. A reversal [85] has already taken its sale out of the record and the batch.
            if (!this.trans.hasFlag(2) && getTransType() != 85 && !order) {
                // A type-43 record is likewise stored under the application's type.
                if (this.trans.getTransType() == 43) {
                    this.trans.setTransType(getTransType());
                }
                saveTrans();
                saveBatch();
            } else if (getTransType() == 11) {
                // Settling: the batch is marked settled with the record's batch number, secondary
                // switch 0 turns on, and each empty flag is set when its table has no rows.
                // Nonzero counts leave the flags as they were.
                getCurrentBatch().setSettledBatch(this.trans.getBatchNumber());
                this.terminalParams.setSecondarySwitch(0, true);
                if (this.cupTransDao.count() == 0L) {
                    this.cupBatchEmpty = true;
                }
                if (this.abrTransDao.count() == 0L) {
                    this.abrBatchEmpty = true;
                }
            } else if (getTransType() == 12) {
                // Type 12 turns secondary switch 0 off and clears refundSaved.
                this.terminalParams.setSecondarySwitch(0, false);
                this.refundSaved = false;
            }
        }
    }

    /**
     * Handles a transaction that did not finish: it advances the sequence first, then rebuilds by
     * phase what is still owed. In phase 3, a type with flag 32 saves a reversal, building the ICC
     * reversal data first when only ICC data exists. Phases 2, 1 and 5 recover the reversal, the
     * script result and the signature upload.
     */
    public void recoverUnfinished() {
        this.terminalParams.nextSequence();
        if (getPhase() == (byte) 3) {
            if (isTransFlagSet(32)) {
                this.trans.setReversalStatus((byte) 0);
                if (this.trans.getIccRevData() == null && !TextUtils.isEmpty(this.trans.getIccData())) {
                    EMVFunction.setIccRevData();
                }
                saveReversal((byte) -104);
            }
        } else if (getPhase() == (byte) 2) {
            this.trans.recoverReversal();
        } else if (getPhase() == (byte) 1) {
            this.trans.recoverScriptResult();
        } else if (getPhase() == (byte) 5) {
            this.trans.recoverSignUpload();
        } else {
            // && binds tighter than ||, so phase 4 always recovers the upload, phase 6 does so
            // only when settings byte 0 is not 5, and any other phase does nothing.
            if (getPhase() == (byte) 4 || getPhase() == (byte) 6 && this.terminalParams.getByte(0) != (byte) 5) {
                this.trans.recoverUpload();
            }
        }
    }

    /**
     * Copies the live record into a new TransInfo for API callers. A null response code is
     * reported as 00; otherwise the bytes become a String in the platform default charset. The
     * description is set only when ResponseCodes has a row for the code.
     */
    public TransInfo buildTransInfo() {
        Log.d(this.logTag, "SetApiTransInfo");
        TransInfo transInfo = new TransInfo();
        transInfo.setAcquirerCode(this.trans.getAcquirerCode());
        transInfo.setAuthCode(this.trans.getAuthCode());
        transInfo.setBatchNumber(this.trans.getBatchNumber());
        transInfo.setExpiryDate(this.trans.getExpiryDate());
        transInfo.setIssuerCode(this.trans.getIssuerCode());
        transInfo.setMerchantName(this.trans.getMerchantName());
        transInfo.setMid(this.trans.getMid());
        transInfo.setOldAuthCode(this.trans.getOldAuthCode());
        transInfo.setOldBatch(this.trans.getOldBatch());
        transInfo.setOldRRN(this.trans.getOldRrn());
        transInfo.setOldTID(this.trans.getOldTid());
        transInfo.setOldTrace(this.trans.getOldTrace());
        transInfo.setOldTransDate(this.trans.getOldTransDate());
        transInfo.setPan(this.trans.getPan());
        String respCode = "";
        byte[] respField = this.trans.getResponseCode();
        if (respField == null) {
            respCode = "00";
        } else {
            respCode = new String(respField);
        }
        transInfo.setRespCode(respCode);
        RespCode code = ResponseCodes.findByCode(respCode);
        if (code != null) {
            transInfo.setRespDesc(code.description);
        }
        transInfo.setRrn(this.trans.getRrn());
        transInfo.setTid(this.trans.getTid());
        transInfo.setTrace(this.trans.getTrace());
        transInfo.setTransAmount(this.trans.getTransAmount());
        transInfo.setTransDate(this.trans.getTransDate());
        transInfo.setTransTime(this.trans.getTransTime());
        transInfo.setTransType(this.trans.getTransType());
        transInfo.setEntryMode(this.trans.getEntryMode());
        transInfo.setOfflineFlag(this.trans.getOfflineFlag());
        transInfo.setIssuerName(this.trans.getIssuerName());
        transInfo.setAcquirerName(this.trans.getAcquirerName());
        transInfo.setCsn(this.trans.getCsn());
        transInfo.setUnpredictableNumber(this.trans.getUnpredictableNumber());
        transInfo.setTc(this.trans.getTc());
        transInfo.setArqc(this.trans.getArqc());
        transInfo.setTvr(this.trans.getTvr());
        transInfo.setAid(this.trans.getAid());
        transInfo.setTsi(this.trans.getTsi());
        transInfo.setAppLabel(this.trans.getAppLabel());
        transInfo.setAppName(this.trans.getAppName());
        transInfo.setAip(this.trans.getAip());
        transInfo.setIad(this.trans.getIad());
        transInfo.setAtc(this.trans.getAtc());
        return transInfo;
    }

    /**
     * Reads every figure from the slot that getCurrentBatch picks, which is resolved again on each
     * call, so the account and slot settings must not change while this runs. The response code
     * comes from the live record, as in buildTransInfo.
     */
    public SettleInfo buildSettleInfo() {
        SettleInfo settleInfo = new SettleInfo();
        settleInfo.setSettleFlag(getCurrentBatch().getSettleFlag());
        settleInfo.setBatchNumber(getCurrentBatch().getBatchNumber());
        settleInfo.setMid(getCurrentBatch().getMid());
        settleInfo.setTid(getCurrentBatch().getTid());
        settleInfo.setBatchDate(getCurrentBatch().getBatchDate());
        settleInfo.setBatchTime(getCurrentBatch().getBatchTime());
        settleInfo.setCupSaleAmount(getCurrentBatch().getCupSaleAmount());
        settleInfo.setCupSaleCount(getCurrentBatch().getCupSaleCount());
        settleInfo.setCupRefundAmount(getCurrentBatch().getCupRefundAmount());
        settleInfo.setCupRefundCount(getCurrentBatch().getCupRefundCount());
        settleInfo.setCupDebitAmount(getCurrentBatch().getCupDebitAmount());
        settleInfo.setCupDebitCount(getCurrentBatch().getCupDebitCount());
        settleInfo.setCupCreditAmount(getCurrentBatch().getCupCreditAmount());
        settleInfo.setCupCreditCount(getCurrentBatch().getCupCreditCount());
        settleInfo.setAbrSaleAmount(getCurrentBatch().getAbrSaleAmount());
        settleInfo.setAbrSaleCount(getCurrentBatch().getAbrSaleCount());
        settleInfo.setAbrRefundAmount(getCurrentBatch().getAbrRefundAmount());
        settleInfo.setAbrRefundCount(getCurrentBatch().getAbrRefundCount());
        settleInfo.setAbrDebitAmount(getCurrentBatch().getAbrDebitAmount());
        settleInfo.setAbrDebitCount(getCurrentBatch().getAbrDebitCount());
        settleInfo.setAbrCreditAmount(getCurrentBatch().getAbrCreditAmount());
        settleInfo.setAbrCreditCount(getCurrentBatch().getAbrCreditCount());
        String respCode = "";
        byte[] respField = this.trans.getResponseCode();
        if (respField == null) {
            respCode = "00";
        } else {
            respCode = new String(respField);
        }
        settleInfo.setRespCode(respCode);
        RespCode code = ResponseCodes.findByCode(respCode);
        if (code != null) {
            settleInfo.setRespDesc(code.description);
        }
        Log.d(this.logTag, "setApiSettleInfo");
        Log.d(this.logTag, "SettleFlag: " + settleInfo.getSettleFlag());
        Log.d(this.logTag, "SettleDate: " + settleInfo.getBatchDate());
        Log.d(this.logTag, "SettleTime: " + settleInfo.getBatchTime());
        Log.d(this.logTag, "Sale: " + settleInfo.getCupSaleCount() + ", " + settleInfo.getCupSaleAmount());
        return settleInfo;
    }

    /**
     * Same as buildSettleInfo(), for the account named by tid and mid (001 HuashiApi settles
     * either of its two merchant accounts).
     */
    public SettleInfo buildSettleInfo(String tid, String mid) {
        SettleInfo settleInfo = buildSettleInfo();
        // Only the two identifiers change; the totals and the settle flag still come from
        // getCurrentBatch.
        settleInfo.setTid(tid);
        settleInfo.setMid(mid);
        return settleInfo;
    }

    // Batch slots of the second merchant account (settings 25/26 MID2/TID2, slot in int 31).
    private SettlementTotals[] backupBatchInfos = new SettlementTotals[2];

    // The live record under the other names callers use; syncTransAliases keeps them on trans.
    public Trans transData, transContext, transaction, session, termInfo;
    // The settings, the trans log, the script results and the LEDs under the callers' other names.
    public SettingsStore sysInfo, posParams, extraInfo, presetInputs, channelInfo, transStore;
    public TransDetailDao transDb, transLog, transRecords;
    public ScriptResultDao scriptDb;
    public FailTransDao auxDb;
    // The blacklist download's entries (IsoPackager).
    public BlacklistDao downloadList;
    public LEDControl lights, led, screen;
    // EMV parameters from the host download (IsoPackager), loaded into the kernel by the flow steps.
    public AidParam aidParam = new AidParam();
    public CapkParam capkParam = new CapkParam();
    /**
     * Field initializers run in textual order, so aidDao and paramDao, declared earlier, are
     * already set. These final names keep pointing at those objects even if the public fields are
     * reassigned later.
     */
    public final AidDao aidLoader = aidDao;
    public final ParamDao capkLoader = paramDao;

    // Terminal state shared between the steps of a flow.
    public boolean communicating = false;
    public boolean pendingUpload = false;
    public boolean needSignIn = false;
    public boolean terminalInfoChanged = false;
    public boolean merchantNameChanged = false;
    public boolean selfService = false;
    public boolean customPrintEnabled = false;
    public int customPrintType = 0;
    public int receiptCopy = 0;
    public boolean showOnScreen = false;
    public int keyCardMode = 0;
    public int cardMode = 0;
    public boolean cardNoMasked = true;
    public boolean partialApproval = true;
    public boolean phoneNotify = true;
    // Card reader state: -1 means no card.
    public int cardState = -1;
    public int cardType = -1;
    public int removeCardFlag = 0;
    public boolean chipCardSwiped = false;
    public boolean cardReady = false;
    public boolean cardDetected = false;
    public boolean waitingForCard = false;
    public boolean icCardError = false;
    public boolean cardInfoConfirmed = false;
    // EMV application selection and record lookup.
    public int candidateCount = 0;
    public byte[] candidateList;
    public byte pointType = (byte) 0;

    /**
     * Points all five record names at the current trans; a record swapped in by swapTrans is not
     * seen through them until this runs.
     */
    private void syncTransAliases() {
        transData = transContext = transaction = session = termInfo = trans;
    }

    /**
     * Many methods from here on forward to a core method under another name, so changing a core
     * method changes every name that calls it.
     */
    public int getTransCode() {
        return getTransType();
    }

    public void setTransCode(int transType) {
        setTransType(transType);
    }

    public int getTransNo() {
        return getTransType();
    }

    public void setTransNo(int transType) {
        setTransType(transType);
    }

    public int getTransState() {
        return getTransType();
    }

    public int getOperation() {
        return getTransType();
    }

    public byte getProcessState() {
        return getPhase();
    }

    public boolean hasFlag(int flag) {
        return isTransFlagSet(flag);
    }

    public boolean isFlagSet(int flag) {
        return isTransFlagSet(flag);
    }

    public boolean isCardTypeDisabled(int flag) {
        return isTransFlagSet(flag);
    }

    public boolean isResponseOk() {
        return isResponseAcceptable();
    }

    public boolean isApproved() {
        return isResponseAcceptable();
    }

    public boolean isSuccess() {
        return isResponseAcceptable();
    }

    /**
     * True once the host's reply has set a response code on the live record.
     */
    public boolean hasResponse() {
        byte[] resp = this.trans.getResponseCode();
        return resp != null && resp.length > 0;
    }

    /**
     * The amount in the host's reply must equal the amount sent.
     */
    public boolean isAmountMatched() {
        return this.trans.getCheckAmount() == this.trans.getTransAmount();
    }

    public SettlementTotals getBatch() {
        return getCurrentBatch();
    }

    public SettlementTotals getBatchInfo() {
        return getCurrentBatch();
    }

    public SettlementTotals getTotals() {
        return getCurrentBatch();
    }

    public SettlementTotals getLastBatch() {
        return getOtherBatch();
    }

    public SettlementTotals currentBatch() {
        return getCurrentBatch();
    }

    public SettlementTotals otherBatch() {
        return getOtherBatch();
    }

    public void resetTrans() {
        // Clears per-transaction state, including both records, through resetState.
        resetState();
    }

    public int getStartTransCode() {
        return getSavedTransType();
    }

    public void setProcessState(byte phase) {
        setPhase(phase);
    }

    public int getOperatorType(String pin) {
        return checkPermission(pin);
    }

    public String getTimeLine(String leading) {
        return formatTransDateTime(leading);
    }

    public String formatTime(String leading) {
        return formatTransDateTime(leading);
    }

    public String formatTransTime(String leading) {
        return formatTransDateTime(leading);
    }

    public String formatDateTime(String leading) {
        return formatTransDateTime(leading);
    }

    public boolean operatorExists(String code) {
        return selectOperator(code);
    }

    public String checkOperatorPassword(String operator, String password) {
        return verifyPassword(operator, password);
    }

    public String getOperator() {
        return getOperatorCode();
    }

    public String getOperatorNo() {
        return getOperatorCode();
    }

    public String formatLabelDateTime(String leading, String year, String date, String time) {
        return formatDateTime(leading, year, date, time);
    }

    public boolean isOnline() {
        return isOnlineAllowed();
    }

    public void clearReversal() {
        deleteReversal();
    }

    public void completeTrans() {
        finishTrans();
    }

    public void reportSuccess() {
        handleTransEnd();
    }

    public SettleInfo getSettleInfo() {
        return buildSettleInfo();
    }

    public SettlementTotals getSettleRecorder() {
        return getCurrentBatch();
    }

    public void calcSettleTotals() {
        refreshClock();
    }

    public boolean isMaskCardNo() {
        return this.cardNoMasked;
    }

    public void finishComm() {
        // Has an effect only after a saveTransType; otherwise swapTrans finds nothing saved and no
        // state changes.
        restoreTransType();
    }

    public void readClock() {
        refreshClock();
    }

    public void updateDateTime() {
        refreshClock();
    }

    // The post-settlement cleanup of OnlineTransAction.
    public void clearScriptResults() {
        clearScriptResult();
    }

    public String getOperatorCode() {
        return this.operatorNo;
    }

    public void setOperatorCode(String operatorNo) {
        this.operatorNo = operatorNo;
    }

    /**
     * The name of the current transaction type, or "" when the type has no row.
     */
    public String getTransName() {
        return getTransName("", getTransType());
    }

    /**
     * Looks the type up in TransactionTypes on each call, without using transTypeInfo; defaultName
     * is returned when there is no row.
     */
    public String getTransName(String defaultName, int transType) {
        TransTypeInfo info = TransactionTypes.findByCode(transType);
        return info != null ? info.name : defaultName;
    }

    /**
     * The trace counter is settings int 22 (see SettingsStore.nextTraceNo).
     */
    public SettingsStore getTraceCounter() {
        return this.terminalParams;
    }

    /**
     * Called once the amount of an offline settle (9) or an adjustment (15, 16) is entered: these
     * flows have no online step, so the amount completes the record (finishTrans).
     */
    public void onAmountChanged() {
        finishTrans();
    }

    public void refreshAmount() {
        onAmountChanged();
    }

    public int getCardMode() {
        return this.cardMode;
    }

    public int getTransStatus() {
        return this.cardMode;
    }

    public boolean isCardNoMasked() {
        return this.cardNoMasked;
    }

    public boolean shouldMaskCardNo() {
        return this.cardNoMasked;
    }

    /**
     * isPartialPay, needsUnpaidNotice and isPartialApprovalEnabled all read partialApproval, which
     * starts out true.
     */
    public boolean isPartialPay() {
        return this.partialApproval;
    }

    public boolean needsUnpaidNotice() {
        return this.partialApproval;
    }

    public boolean isPartialApprovalEnabled() {
        return this.partialApproval;
    }

    /**
     * Both this and isPromotionTrans read phoneNotify, which starts out true.
     */
    public boolean isPhoneNotifyEnabled() {
        return this.phoneNotify;
    }

    public boolean isPromotionTrans() {
        return this.phoneNotify;
    }
}
