/*
 * Holds the POS terminal's application-wide state: the current transaction and one stashed
 * transaction, the terminal settings, two pairs of settlement totals, and DAOs that share one
 * writable SQLite database. The two-argument constructor records itself as the static instance,
 * builds the stores, resets the transaction fields and then loads settings, totals, controller and
 * EMV parameters. A transaction flow sets transCode, state and respCode, then completeTrans or
 * finalizeTrans writes the record through transDao and merges it into the batch that currentBatch
 * picks. cleanupState runs the reversal or recovery step for the current state. Settings flag 70
 * and HuashiApi.acctIndex choose both the batch pair and whether the clear methods delete per
 * mid/tid or whole tables.
 */
package com.brarovik.hspos.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.hspos.api.HuashiApi;
import com.brarovik.hspos.api.SettleInfo;
import com.brarovik.hspos.api.TransInfo;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.controller.ControllerProtocol;
import com.brarovik.hspos.db.BatchTotals;
import com.brarovik.hspos.db.DatabaseOpenHelper;
import com.brarovik.hspos.db.FailTransDao;
import com.brarovik.hspos.db.HistoryDao;
import com.brarovik.hspos.db.Operator;
import com.brarovik.hspos.db.OperatorDao;
import com.brarovik.hspos.db.PendingTransDao;
import com.brarovik.hspos.db.ScriptResultDao;
import com.brarovik.hspos.db.SettleDao;
import com.brarovik.hspos.db.TransDetailDao;
import com.brarovik.hspos.db.Trans;
import com.brarovik.hspos.db.TransStats;
import com.brarovik.hspos.iso.RespCode;
import com.brarovik.hspos.iso.ResponseCodes;
import com.brarovik.hspos.service.EMVFunction;
import com.brarovik.hspos.settlement.SettlementTotals;
import com.brarovik.hspos.settings.SettingsStore;
import com.brarovik.hspos.store.ReversalStore;
import com.brarovik.hspos.store.TransStore;
import com.brarovik.hspos.emv.TransTypeInfo;
import com.brarovik.hspos.emv.TransactionTypes;
import com.brarovik.util.AmountFormatter;
import com.brarovik.util.EventSender;
import com.brarovik.util.FieldPadder;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class PosApplication extends Application implements ControllerProtocol, KeyConstants {
  private final String logTag = PosApplication.class.getSimpleName();
  
  /**
   * Set only by the two-argument constructor, so getInstance returns whichever such object was
   * built last, or null if none was.
   */
  private static PosApplication instance;
  private Context context;
  public boolean reversalPending = false;
  
  /**
   * -1 means no transaction code is set. setTransCode keeps transType in step with this value.
   */
  private int transCode = -1;
  private TransTypeInfo transType;
  /**
   * Drives checkAllowedResp, isReversalStatus and cleanupState. resetTrans sets it to 3.
   */
  private byte state;
  private int errorCode;
  private SharedPreferences configPrefs;
  private Calendar calendar;
  /**
   * Classified by checkRespFlags: "00" gives 130, "99" gives 132, empty gives 0 and any other code
   * gives 1.
   */
  private String respCode = "";
  
  /**
   * Indexed by settings value 1. The index is expected to be 0 or 1, because otherBatch uses 1
   * minus it.
   */
  private SettlementTotals[] batchInfos = new SettlementTotals[2];
  public DatabaseOpenHelper dbHelper = null;
  public SQLiteDatabase db = null;
  
  public SettingsStore terminalSettings;
  public boolean pinLocked = false;
  public String lastOperatorName = "";
  // 可选择的操作员列表
  public List operators;
  // 当前正在进行的交易
  public Trans trans;
  // 当前没完成的交易
  private Trans backupTrans;
  
  /**
   * -1 means no transaction is stashed in backupTrans. Otherwise it holds the transCode that was
   * in effect when stashTrans ran.
   */
  private int savedTransCode;
  public TransDetailDao transDao;
  public ScriptResultDao scriptResultDao;
  public FailTransDao failTransDao;
  public OperatorDao operatorDao;
  public String filesDir;
  public boolean initialized; // 系统是否已初始化
  public int lastStatus;
  public int pendingTransCode;
  public boolean loginRequired = false;
  public boolean checkDone = false;
  public boolean detailEmpty = false;
  public boolean settleEmpty = false;
  public byte pinMode = 0;
  public boolean busy = false;
  /**
   * year through second are filled only by refreshClock and read by buildDateFormat. Until
   * refreshClock runs they stay 0.
   */
  public int year;
  public int month;
  public int day;
  public int hour;
  public int minute;
  public int second;
  public String operatorCode = "";
  public String operatorPin = "";
  public byte[] pinKey;
  public byte[] sessionKey = new byte[16];
  public byte[] stan = new byte[4];
  public byte[] pinBlock = new byte[8];
  public byte[] macKey = new byte[4];
  public byte keyIndex = 0;
  public BatchTotals totals = new BatchTotals();
  public TransStats stats = new TransStats();
  public PendingTransDao pendingTransDao;
  public SettleDao unsettledDao;
  public HistoryDao historyDao;
  public int sequence = 0;
  public byte[] buffer = new byte[300];
  public boolean cardReady = false;
  public boolean settleDone = false;
  public boolean autoSettle;
  public byte readerMode = 0;
  public boolean printing = false;
  public byte msgType = 0;
  public boolean onlineOnly;
  public boolean offlineOnly;
  public byte dialogMode = 0;
  public boolean noPrintReceipt = false;
  public boolean builtinPinpad = false;
  public boolean trackReady = false;
  public boolean reversalSaved = false;
  public String sessionId = null;
  
  /**
   * Leaves context, the stores and the static instance unset. Only the two-argument constructor
   * makes this object usable through getInstance.
   */
  public PosApplication() { }
  
  public PosApplication(Context context, String sessionId) {
    PosApplication.instance = this;
    this.context = context;
    this.sessionId = sessionId;
    
    initStores(); // 初始化存储数据接口
    // resetTrans clears trans and backupTrans, so it must follow initStores, which creates them.
    resetTrans();
    // Runs last because it loads data into the settings store and totals objects that initStores
    // created.
    initRuntime();
  }

  // 检查是否使用内置密码键盘
  private void configurePinpad() {
    String type = AmountFormatter.getProperty("wp.pinpad.type");
    Log.d(logTag, "pinpad type:" + type);
    // The flag is only ever set to true here, never cleared, so calling this again cannot turn the
    // built-in pinpad off.
    if (!TextUtils.isEmpty(type) && type.equals("brarovik.builtin")) {
      builtinPinpad = true;
    }
  }
  
  /**
   * Creates all storage. Four SharedPreferences files back the primary and backup totals pairs,
   * and one writable database is opened and shared by every DAO.
   */
  private void initStores() {
    filesDir = this.context.getFilesDir().toString();
    configPrefs = this.context.getSharedPreferences("terminalConfig", Context.MODE_PRIVATE);
    terminalSettings = new SettingsStore(configPrefs);
    batchInfos[0] = new SettlementTotals(this.context.getSharedPreferences("batchInfo1",
        Context.MODE_PRIVATE));
    batchInfos[1] = new SettlementTotals(this.context.getSharedPreferences("batchInfo2",
        Context.MODE_PRIVATE));
    backupBatchInfos[0] = new SettlementTotals(this.context.getSharedPreferences("batchInfo21",
        Context.MODE_PRIVATE));
    backupBatchInfos[1] = new SettlementTotals(this.context.getSharedPreferences("batchInfo22",
        Context.MODE_PRIVATE));
    
    dbHelper = new DatabaseOpenHelper(this.context);
    db = dbHelper.getWritableDatabase();
    transDao = new TransDetailDao(db);
    scriptResultDao = new ScriptResultDao(db);
    failTransDao = new FailTransDao(db);
    pendingTransDao = new PendingTransDao(db);
    unsettledDao = new SettleDao(db);
    historyDao = new HistoryDao(db);
    operatorDao = new OperatorDao(db);
    // The operator list is read once here, and selectOperator searches only this in-memory list.
    operators = operatorDao.loadAll(true);
    
    trans = new Trans(); // 当前正在进行的交易
    backupTrans = new Trans(); // 当前没完成的交易
  }
  
  /**
   * Returns every per-transaction field to idle. It also drops any stashed transaction, because
   * savedTransCode goes back to -1 and backupTrans is cleared.
   */
  public void resetTrans() {
    setTransCode(-1);
    state = 3;
    errorCode = 0;
    lastStatus = 0;
    autoSettle = false;
    pendingTransCode = -1;
    initialized = true;
    savedTransCode = -1; // -1: 没有未完成交易
    onlineOnly = false;
    offlineOnly = false;
    trackReady = false;
    trans.clear();
    backupTrans.clear();
  }
  
  private void initRuntime() {
    this.terminalSettings.load();
    
    batchInfos[0].loadTotals();
    batchInfos[1].loadTotals();
    
    backupBatchInfos[0].loadTotals();
    backupBatchInfos[1].loadTotals();
    
    Controller.initOnce();
    EMVFunction.loadEMVParam();
    configurePinpad();
  }
  
  public static PosApplication getInstance() {
    return instance;
  }
  
  public int getTransCode() {
    return transCode;
  }
  
  public int getSavedTransCode() {
    return savedTransCode;
  }
  
  public void setTransCode(int transCode) {
    if (this.transCode != transCode) {
      this.transCode = transCode;
      // Codes below 0 leave transType null, so hasTransFlag then returns false for every flag.
      this.transType = -1 < transCode ? TransactionTypes.findByCode(transCode) : null;
    }
  }
  
  public byte getState() {
    return state;
  }
  
  public void setState(byte state) {
    this.state = state;
  }
  
  public int getErrorCode() {
    return errorCode;
  }
  
  public void setErrorCode(int errorCode) {
    Log.d(this.logTag, "setErrorCode = " + errorCode);
    this.errorCode = errorCode;
  }
  
  public String getRespCode() {
    return respCode;
  }
  
  /**
   * A null respCode falls back to the stored one. The result is the class value when every bit of
   * maskFlags is set in it, and 0 otherwise. Example with mask 2: "00" gives 130 (0x82, bit 2 set)
   * and is returned, while "99" gives 132 (0x84) and yields 0. A mask of 0 always returns the
   * class itself.
   */
  public int checkRespFlags(String respCode, int maskFlags) {
    if (respCode == null) {
      respCode = this.respCode;
    }
    int respClass = TextUtils.isEmpty(respCode) ? 0 : respCode.equals("99") ? 132
      : respCode.equals("00") ? 130 : 1;
    return (respClass & maskFlags) == maskFlags ? respClass : 0;
  }
  
  public int checkRespCode(String respCode) {
    return checkRespFlags(respCode, 0);
  }
  
  public int getRespFlags() {
    return checkRespFlags(this.respCode, 0);
  }
  
  public void setRespCode(String respCode) {
    this.respCode = respCode;
  }
  
  /**
   * True only when every bit of transFlag is set in the type's flags. Example: with flag 32 and
   * type flags 0x21, 0x21 & 32 is 32, so the result is true.
   */
  public boolean hasTransFlag(int transFlag) {
    return this.transType != null && transFlag == (transFlag & this.transType.flags);
  }
  
  /**
   * Always returns an empty string.
   */
  public String getDefaultText() {
    String r1 = "";
    return new StringBuilder().append(r1).toString();
  }
  
  /**
   * Uses the primary pair, indexed by settings value 1, when flag 70 is set or acctIndex is 0.
   * Otherwise it uses the backup pair, indexed by settings value 31.
   */
  public SettlementTotals currentBatch() {
    return this.terminalSettings.hasFlag(70) ?
        this.batchInfos[this.terminalSettings.getValue(1)]
        : HuashiApi.acctIndex == 0 ? this.batchInfos[this.terminalSettings.getValue(1)]
          : this.backupBatchInfos[this.terminalSettings.getValue(31)];
  }
  
  /**
   * Picks the other slot of whichever pair currentBatch would use. Example: if settings value 1 is
   * 0, this returns batchInfos[1].
   */
  public SettlementTotals otherBatch() {
    return this.terminalSettings.hasFlag(70) ?
      this.batchInfos[1 - this.terminalSettings.getValue(1)]
          : HuashiApi.acctIndex == 0 ? this.batchInfos[1 - this.terminalSettings.getValue(1)]
            : this.backupBatchInfos[1 - this.terminalSettings.getValue(31)];
  }
  
  public String formatTransTime(String label) {
    return formatDateTime(label, this.trans.getTransYear(), this.trans.getTransDate(),
        this.trans.getTransTime());
  }
  
  public String formatDateTime(String label, String transYear, String transDate, String transTime) {
    StringBuffer sbFormat = new StringBuffer();
    sbFormat.append("%s");
    sbFormat.append("%.4s");
    sbFormat.append('/');
    sbFormat.append("%.2s");
    sbFormat.append('/');
    sbFormat.append("%s");
    sbFormat.append(' ');
    sbFormat.append("%.2s");
    sbFormat.append(':');
    sbFormat.append("%s");
    sbFormat.append(':');
    sbFormat.append("%s");
    // The result reads label, year (up to 4 chars), first two chars of transDate, chars 2-3 of
    // transDate, then time split into 2-char fields, as in "YYYY/MM/DD HH:MM:SS". transDate needs
    // at least 4 characters and transTime at least 6, or substring throws.
    return String.format(sbFormat.toString(), new Object[] { label == null ? "" : label,
        transYear, transDate, transDate.substring(2, 4), transTime, transTime.substring(2, 4),
        transTime.substring(4, 6) });
  }
  
  /**
   * Flag bits choose the parts: 1 year, 2 month, 4 day and 8 time. Argument indexes %2$ to %7$
   * point at the fields refreshClock fills, and %1$ is the label.
   */
  public String buildDateFormat(String label, int flags) {
    String result;
    StringBuffer sbFormat = new StringBuffer();
    if ((flags & 1) == 1) { sbFormat.append("%2$04d"); }
    if ((flags & 2) == 2) { sbFormat.append("/%3$02d"); }
    if ((flags & 4) == 4) { sbFormat.append("/%4$02d"); }
    // Removes the leading "/" left when month or day is present without the year.
    if (sbFormat.indexOf("/") == 0) { sbFormat.deleteCharAt(0); }
    if ((flags & 8) == 8) {
      if (sbFormat.length() > 0) {
        sbFormat.append(' ');
      }
      sbFormat.append("%5$02d:%6$02d:%7$02d");
    }
    // Without bit 0x80, all separators are stripped and a label is added only when non-empty.
    // Example: flags 8 at 9:05:00 gives "090500".
    if ((flags & 0x80) == 0) {
      Pattern pattern = Pattern.compile("[/ :]");
      result = pattern.matcher(sbFormat).replaceAll("");
      if (label != null && label.length() > 0) {
        result = new StringBuilder().append("%1$s").append(result).toString();
      }
    } else {
      // With bit 0x80 the separators are kept. Example: flags 0x8F and label "X" give "X" followed
      // by "YYYY/MM/DD HH:MM:SS".
      if (label != null) {
        sbFormat.insert(0, "%1$s");
      }
      result = sbFormat.toString();
    }
    Object[] args = { label, Integer.valueOf(this.year), Integer.valueOf(this.month),
        Integer.valueOf(this.day), Integer.valueOf(this.hour), Integer.valueOf(this.minute),
        Integer.valueOf(this.second) };
    return String.format(result, args);
  }
  
  public void refreshClock() {
    long millis = System.currentTimeMillis();
    this.calendar = Calendar.getInstance(Locale.CHINA);
    this.calendar.setTimeInMillis(millis);
    this.year = this.calendar.get(Calendar.YEAR);
    this.month = (1 + this.calendar.get(Calendar.MONTH));
    this.day = this.calendar.get(Calendar.DAY_OF_MONTH);
    // HOUR runs 0-11, and adding 12 for PM turns it into 0-23. Example: 3 PM gives 3 + 12 = 15.
    this.hour = this.calendar.get(Calendar.HOUR);
    if (this.calendar.get(Calendar.AM_PM) == Calendar.PM) {
      this.hour += 12;
    }
    this.minute = this.calendar.get(Calendar.MINUTE);
    this.second = this.calendar.get(Calendar.SECOND);
  }
  
  /**
   * A linear scan for the first operator whose code equals the argument. On a miss, operatorCode
   * and operatorPin keep their earlier values.
   */
  public boolean selectOperator(String operator) {
    boolean found = false;
    Iterator iter = operators.iterator();
    while (iter.hasNext()) {
      Operator item = (Operator) iter.next();
      if (item.getCode().equals(operator)) {
        this.operatorCode = operator;
        this.operatorPin = item.getPassword();
        found = true;
        break;
      }
    }
    return found;
  }
  
  /**
   * Returns null on success or one of two fixed messages on failure. The first message is used
   * when the operator was found or no code was given, the second when the code was not in the
   * list. operatorPassword must be non-null.
   */
  public String verifyOperatorPin(String operatorCode, String operatorPassword) {
    String errorMessage = null;
    String enteredPin = operatorPassword;
    boolean validOperator = true;
    String validPin = "";
    // An empty code checks against the operator selected earlier and its stored PIN.
    if (TextUtils.isEmpty(operatorCode)) {
      operatorCode = this.operatorCode;
    } else {
      validOperator = selectOperator(operatorCode);
    }
    validPin = validOperator ? operatorPin : null;
    // The operator code itself is classified like a response code. Code "00" is checked against
    // settings string 7 and "99" against string 9, even when neither is in the operator list.
    switch (checkRespCode(operatorCode)) {
    case 130:
      validPin = this.terminalSettings.getString(7);
      break;
    
    case 132:
      validPin = this.terminalSettings.getString(9);
      break;
    
    default:
      break;
    }
    errorMessage = validOperator ? "\u5BC6\u7801\u9519" : "\u64CD\u4F5C\u5458\u7F16\u53F7\u9519";
    if (enteredPin.equals(validPin)) {
      errorMessage = null;
      this.pinLocked = false;
      // The accepted operator code is stored as respCode, so later getRespFlags calls report its
      // class.
      setRespCode(operatorCode);
    }
    return errorMessage;
  }
  
  // 交换当前交易与备份交易
  private boolean swapTrans(boolean justSaved) {
    boolean success = false;
    // Swaps only when justSaved matches whether a transaction is already stashed. A second
    // stashTrans therefore cannot overwrite the stash, and restoreTrans does nothing when nothing
    // was stashed.
    if (justSaved == (this.savedTransCode != -1)) {
      success = true;
      Trans temp = trans;
      this.trans = this.backupTrans;
      this.backupTrans = temp;
    }
    return success;
  }
  
  /**
   * Parks the current transaction in backupTrans and makes the former backup the current one.
   * transCode itself is left unchanged.
   */
  public void stashTrans() {
    if (this.swapTrans(false)) {
      this.savedTransCode = this.transCode;
    }
  }
  
  /**
   * Swaps the stashed transaction back, restores its transCode and marks the stash empty.
   */
  public void restoreTrans() {
    if (this.swapTrans(true)) {
      this.setTransCode(this.savedTransCode);
      this.savedTransCode = -1; // -1:没有未完成交易
    }
  }
  
  /**
   * Returns false for type 4, and for offline transactions (flag 1) other than type 15. Every
   * other case returns true.
   */
  public boolean needsSignature() {
    boolean result = this.trans.getTransType() == 4;
    result |= this.trans.getOfflineFlag() == 1
        && this.trans.getTransType() != 15;
    return !result;
  }
  
  /**
   * Picks a "/"-separated list of accepted codes by state, then checks the first two characters of
   * the transaction's response against it.
   */
  public boolean checkAllowedResp() {
    int matchIndex;
    String allowedCodes = "00/10/11/A2/A4/A5/A6";
    switch (this.getState()) {
    case 2:
      allowedCodes = "00/12/25";
      break;
    
    case 4:
    case 5:
      allowedCodes = "00/94";
      break;
    
    case 6:
      allowedCodes = "00";
      break;
    
    default:
      // In the default states, type 59 is accepted before any card-mode or response check is made.
      if (this.trans.getTransType() == 59) {
        return true;
      }
      if (this.trans.getTransType() == 78
          || this.trans.getTransType() == 81) {
        allowedCodes = "00/AA";
      }
      break;
    }
    // Card mode 0, and card mode 2 with sub-mode 3 or 4, always yield false.
    if (this.trans.getCardMode() != 0
        && (this.trans.getCardMode() != 2 || this.trans.getCardSubMode() != 3 && this.trans
          .getCardSubMode() != 4)) {
      String strResp = FieldPadder.bytesToString(this.trans.getRespBytes());
      matchIndex = strResp == null ? 1 : allowedCodes.indexOf(strResp.substring(0, 2));
    } else {
      return false;
    }
    // Each list entry takes 3 characters (two digits plus "/"), so a hit at a multiple of 3 is a
    // whole code. Example: "94" in "00/94" is found at 3 and accepted. A miss gives -1, and a null
    // response string forces 1, so both fail.
    return matchIndex % 3 == 0;
  }
  
  /**
   * True only in state 3 when the response bytes begin with the characters '1' and '0'.
   */
  public boolean isReversalStatus() {
    byte[] rv = null;
    return this.getState() == 3
        && null != (rv = this.trans.getRespBytes()) && rv[0] == '1' && rv[1] == '0';
  }
  
  public void saveReversal(byte reversalType) {
    Log.d(this.logTag, "save reversal: " + reversalType);
    this.reversalSaved = false;
    this.trans.setReversalType(reversalType);
    // The reversal is written to a file under filesDir and carries the given reversal type.
    ReversalStore.save(this.filesDir, this.trans);
  }
  
  public void deleteReversal() {
    Log.d(this.logTag, "delete reversal");
    this.reversalSaved = true;
    ReversalStore.delete(this.filesDir);
  }
  
  /**
   * When flag 70 is off and acctIndex is 1, only rows for the current transaction's mid and tid
   * are deleted. Otherwise the whole table is emptied. clearFailTrans and clearScriptResults
   * follow the same rule.
   */
  public void clearTransDetails() {
    if (!terminalSettings.hasFlag(70)
        && HuashiApi.acctIndex == 1) {
      transDao.deleteByMidTid(trans.getMid(), trans.getTid());
    } else {
      dbHelper.clearTable(db, "trans_detail");
    }
  }
  
  public void clearFailTrans() {
    if (!terminalSettings.hasFlag(70)
        && HuashiApi.acctIndex == 1) {
      failTransDao.deleteByMidTid(trans.getMid(), trans.getTid());
    } else {
      dbHelper.clearTable(db, "fail_trans");
    }
  }
  
  public void clearScriptResults() {
    if (!terminalSettings.hasFlag(70)
        && HuashiApi.acctIndex == 1) {
      scriptResultDao.deleteByMidTid(trans.getMid(), trans.getTid());
    } else {
      dbHelper.clearTable(db, "script_result");
    }
  }
  
  public void saveTrans() {
    Log.d(this.logTag, "save trans");
    this.transDao.save(this.trans);
    // Besides the database row, a file copy is written only when dialogMode is 2 and the
    // transaction type has flag 32.
    if (this.dialogMode == 2) {
      if (this.hasTransFlag(32)) {
        TransStore.save(this.filesDir, this.trans);
      }
    }
  }
  
  public void saveBatch() {
    Log.d(logTag, "save batch");
    // merge current trans to batch total
    this.currentBatch().recordTransaction(this.trans);
    // The "sync" event is sent after every merge into the batch totals.
    EventSender.send("sync", false);
  }
  
  public void clearBatch() {
    Log.d(logTag, "clear batch");
    // The batch number is read before setAcctIndex, which may change which batch currentBatch
    // returns.
    int curBatchNum = this.currentBatch().getBatchNumber();
    // 设置当前账号索引
    if (!terminalSettings.hasFlag(70)
        && HuashiApi.acctIndex == 1) {
      terminalSettings.setAcctIndex(1);
    } else {
      terminalSettings.setAcctIndex(0);
    }
    // currentBatch is looked up again after the index change, and the new batch is numbered one
    // above the old one. Example: batch 5 starts batch 6.
    this.currentBatch().startBatch(curBatchNum + 1);
    // After the new batch starts, settings values 23, 24 and 0 are reset to 0.
    this.terminalSettings.setValue(23, 0);
    this.terminalSettings.setValue(24, 0);
    this.terminalSettings.setValue(0, 0);
  }
  
  /**
   * The row is only marked voided, not removed.
   */
  public void deleteTrans(int trace) {
    transDao.markVoided(trace);
  }
  
  public void completeTrans() {
    // Bytes 48, 48 are ASCII "00", so the transaction is recorded as approved.
    this.trans.setRespCode(new byte[] { 48, 48 });
    if (this.getTransCode() == 16) {
      int uploadFlag = this.trans.getUploadFlag();
      // On the first pass the record is marked uploaded, given type 9 and updated in place. Later
      // passes give the old record adjust flag 2 and insert a new type-16 record in the current batch.
      if (uploadFlag == 0) {
        trans.setUploadFlag((byte) 1);
        this.trans.setTransType(9);
        transDao.update(this.trans);
      } else {
        transDao.updateAdjustFlag(trans.getRecordId(), 2);
        this.trans.setTransType(16);
        trans.setUploadFlag((byte) 0);
        trans.setTrace(terminalSettings.getValue(22));
        terminalSettings.nextSequence();
        this.trans.setUploadTransFlag((byte) 0);
        transDao.save(this.trans);
        currentBatch().incrementOfflineCount();
      }
      // Runs after either branch, so both the in-place update and the new record reach the batch
      // totals.
      saveBatch();
    } else {
      trans.setUploadTransFlag((byte) 0);
      // Code 15 is marked offline and takes its trace from settings value 22, which is read before
      // nextSequence is called.
      if (this.getTransCode() == 15) {
        trans.setOfflineFlag((byte) 1);
        trans.setTrace(terminalSettings.getValue(22));
      }
      terminalSettings.nextSequence();
      
      // Transaction types with flag 2 still advance the sequence but write no record and no batch
      // totals.
      if (!(this.hasTransFlag(2))) {
        // For transCode 15, the original record gets adjust flag 1 before the new record is saved.
        if (this.getTransCode() == 15) {
          transDao.updateAdjustFlag(trans.getRecordId(), 1);
        }
        saveTrans();
        saveBatch();
        currentBatch().incrementOfflineCount(); // 累加脱机交易的笔数
        
      }
    }
  }
  
  /**
   * Code 59 exits before anything is written. Otherwise the steps run in a fixed order: delete any
   * reversal, void the original record, correct the stored type, then save or apply the
   * settle/logon side effects.
   */
  public void finalizeTrans() {
    if (getTransCode() == 59) {
      return;
    }
    
    if (this.hasTransFlag(32)) {
      Log.d(this.logTag, "delete reversal");
      this.deleteReversal();
    }
    
    // For these types the record named by oldTrace is marked voided, so it no longer stands as a
    // live transaction.
    if (this.trans.getTransType() == 13
        || this.trans.getTransType() == 8
        || this.trans.getTransType() == 27
        || this.trans.getTransType() == 32
        || this.trans.getTransType() == 25
        || this.trans.getTransType() == 21
        || this.trans.getTransType() == 18) {
      this.deleteTrans(this.trans.getOldTrace());
    }
    if (this.getTransCode() == 84) { // 末笔查询
      Log.d(this.logTag, "末笔查询， 重置交易类型");
      // Settings value 25 replaces the query code only when it is non-negative, and the
      // transaction type is set to that same code.
      int transCode = this.terminalSettings.getValue(25);
      if (transCode >= 0) {
        this.setTransCode(transCode);
        this.trans.setTransType(transCode);
      }
    }
    if (this.trans.getTransType() == 83) {
      this.trans.setTransType(this.getTransCode());
    }
    // Transactions whose own flag 2 is clear are saved and merged into the batch. Flagged ones go
    // on to the code 11 and code 12 branches instead.
    if (!this.trans.hasFlag(2)) {
      if (this.trans.getTransType() == 43) {
        this.trans.setTransType(this.getTransCode());
      }
      this.saveTrans();
      this.saveBatch();
    } else if (this.getTransCode() == 11) {
      currentBatch().setBatchNumber(trans.getBatchNo());
      this.terminalSettings.setFlag(0, true);
      // The empty flags are set here but never cleared in this class.
      if (this.pendingTransDao.count() == 0) {
        detailEmpty = true;
      }
      if (this.unsettledDao.count() == 0) {
        settleEmpty = true;
      }
    } else if (this.getTransCode() == 12) {
      this.terminalSettings.setFlag(0, false);
      this.loginRequired = false;
    }
  }
  
  public void cleanupState() {
    // The sequence advances before any reversal or state handler runs.
    this.terminalSettings.nextSequence();
    if (this.getState() == 3) {
      if (this.hasTransFlag(32)) {
        this.trans.setReversalStatus((byte) 0);
        // ICC reversal data is rebuilt only when it is missing but its text form is present.
        if (this.trans.getIccRevData() == null && !(TextUtils.isEmpty(this.trans.getIccRevStr()))) {
          EMVFunction.setIccRevData();
        }
        // A state-3 transaction with flag 32 is saved as a reversal of type 0x98 with reversal
        // status 0.
        this.saveReversal((byte) 0x98);
      }
    } else if (this.getState() == 2) {
      this.trans.recoverReversal();
    } else if (this.getState() == 1) {
      this.trans.recoverScriptResult();
    } else if (this.getState() == 5) {
      this.trans.recoverSignUpload();
    } else if (this.getState() == 4
        || this.getState() == 6 && this.terminalSettings.getCode(0) != 5) {
      // Because && binds tighter than ||, state 4 always recovers the upload, while state 6 does
      // so only when settings code 0 is not 5.
      this.trans.recoverUpload();
    }
  }
  
  public TransInfo buildTransInfo() {
    Log.d(this.logTag, "SetApiTransInfo");
    TransInfo rv = new TransInfo();
    
    rv.setAcquirerCode(this.trans.getAcquirerCode());
    rv.setAuthCode(this.trans.getAuthCode());
    rv.setBatchNumber(this.trans.getBatchNo());
    rv.setExpiryDate(this.trans.getExpiryDate());
    rv.setIssuerCode(this.trans.getIssuerCode());
    rv.setMerchantName(this.trans.getMerchantName());
    rv.setMid(this.trans.getMid());
    rv.setOldAuthCode(this.trans.getOldAuthCode());
    rv.setOldBatch(this.trans.getOldBatch());
    rv.setOldRRN(this.trans.getOldRRN());
    rv.setOldTID(this.trans.getOldTID());
    rv.setOldTrace(this.trans.getOldTrace());
    rv.setOldTransDate(this.trans.getOldTransDate());
    rv.setPan(this.trans.getPan());
    byte[] respBytes = this.trans.getRespBytes();
    // Missing response bytes are reported as "00". Otherwise the bytes are decoded with the
    // platform default charset.
    String respcode = "00";
    if (null == respBytes) {
      respcode = "00";
    } else {
      respcode = new String(respBytes);
    }
    rv.setRespCode(respcode);
    // The description is set only when the code is found in ResponseCodes, and is left unset
    // otherwise.
    RespCode respCodeInfo = ResponseCodes.find(respcode);
    if (null != respCodeInfo) {
      rv.setRespDesc(respCodeInfo.desc);
    }
    rv.setRrn(this.trans.getRrn());
    rv.setTid(this.trans.getTid());
    rv.setTrace(this.trans.getTrace());
    rv.setTransAmount(this.trans.getTransAmount());
    rv.setTransDate(this.trans.getTransDate());
    rv.setTransTime(this.trans.getTransTime());
    rv.setTransType(this.trans.getTransType());
    rv.setEntryMode(this.trans.getEntryMode());
    rv.setOfflineFlag(this.trans.getOfflineFlag());
    rv.setIssuerName(this.trans.getIssuerName());
    rv.setAcquirerName(this.trans.getAcquirerName());
    
    rv.setCsn(this.trans.getCsn());
    rv.setUnpredictableNumber(this.trans.getUnpredictableNumber());
    rv.setTc(this.trans.getTc());
    rv.setArqc(this.trans.getArqc());
    rv.setTvr(this.trans.getTvr());
    rv.setAid(this.trans.getAid());
    rv.setTsi(this.trans.getTsi());
    rv.setAppLabel(this.trans.getAppLabel());
    rv.setAppName(this.trans.getAppName());
    rv.setAip(this.trans.getAip());
    rv.setIad(this.trans.getIad());
    rv.setAtc(this.trans.getAtc());
    return rv;
  }
  
  public SettleInfo buildSettleInfo(String tid, String mid) {
    SettleInfo rv = new SettleInfo();
    rv.setSettleFlag(this.currentBatch().getSettleFlag());
    rv.setBatchNumber(this.currentBatch().getBatchNumber());
    // tid and mid come from the caller, not from the current transaction. All totals come from
    // whichever batch currentBatch selects at each call.
    rv.setTid(tid);
    rv.setMid(mid);
    rv.setBatchDate(this.currentBatch().getBatchDate());
    rv.setBatchTime(this.currentBatch().getBatchTime());
    rv.setCupSaleAmount(this.currentBatch().getCupSaleAmount());
    rv.setCupSaleCount(this.currentBatch().getCupSaleCount());
    rv.setCupRefundAmount(this.currentBatch().getCupRefundAmount());
    rv.setCupRefundCount(this.currentBatch().getCupRefundCount());
    rv.setCupDebitAmount(this.currentBatch().getCupDebitAmount());
    rv.setCupDebitCount(this.currentBatch().getCupDebitCount());
    rv.setCupCreditAmount(this.currentBatch().getCupCreditAmount());
    rv.setCupCreditCount(this.currentBatch().getCupCreditCount());
    rv.setAbrSaleAmount(this.currentBatch().getAbrSaleAmount());
    rv.setAbrSaleCount(this.currentBatch().getAbrSaleCount());
    rv.setAbrRefundAmount(this.currentBatch().getAbrRefundAmount());
    rv.setAbrRefundCount(this.currentBatch().getAbrRefundCount());
    rv.setAbrDebitAmount(this.currentBatch().getAbrDebitAmount());
    rv.setAbrDebitCount(this.currentBatch().getAbrDebitCount());
    rv.setAbrCreditAmount(this.currentBatch().getAbrCreditAmount());
    rv.setAbrCreditCount(this.currentBatch().getAbrCreditCount());
    
    byte[] respBytes = this.trans.getRespBytes();
    String respcode = "00";
    if (null == respBytes) {
      respcode = "00";
    } else {
      respcode = new String(respBytes);
    }
    rv.setRespCode(respcode);
    RespCode respCodeInfo = ResponseCodes.find(respcode);
    if (null != respCodeInfo) {
      rv.setRespDesc(respCodeInfo.desc);
    }
    
    Log.d(this.logTag, "setApiSettleInfo");
    Log.d(this.logTag, "SettleFlag: " + rv.getSettleFlag());
    Log.d(this.logTag, "SettleDate: " + rv.getBatchDate());
    Log.d(this.logTag, "SettleTime: " + rv.getBatchTime());
    Log.d(this.logTag,
        "Sale: " + rv.getCupSaleCount() + ", " + rv.getCupSaleAmount());
    return rv;
  }
  
  /**
   * Field initializers run before any constructor body, so this array already exists when
   * initStores fills it, even though it is declared last.
   */
  private SettlementTotals[] backupBatchInfos = new SettlementTotals[2];
  
}
