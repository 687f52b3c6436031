/*
 * Runs payment-terminal commands for a caller in the same process and reports every outcome to a
 * single TradeListener. Each command method refuses a call while another command runs. It checks
 * the account, sets busy and currCommand, and stores the caller's data. It then either starts a
 * Controller business by number or, when a step is waiting for an answer (waitProgress), passes
 * the new data to that step through processNext. progress receives each step id and either answers
 * it from the stored data or asks the listener through onProgress. transFinish and error end the
 * command and reset the shared static state through init before calling back.
 */
package com.brarovik.hspos.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.util.FieldPadder;
import com.brarovik.hspos.app.KeyConstants;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.controller.Controller;

/**
 * All command state is static, so every instance and the static callbacks share one running
 * command.
 */
public class HuashiApi implements KeyConstants {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static HuashiApi _api = null;
    private static TradeListener tradeListener = null;
    /**
     * The current command's caller data. progress and processNext read step answers from it, and
     * transFinish replaces it with one rebuilt from appState.trans.
     */
    private static TransInfo transInfo;
    /**
     * Built by the settle methods and passed as the info for Settle in progress and transFinish.
     */
    public static SettleInfo settleInfo;
    /**
     * Step id last passed to progress; processNext uses it to decide which field the caller's new
     * data answers. It is -1 until the first step.
     */
    private static int curActionId = -1;
    /**
     * Set by each accepted command and cleared by init; while set without waitProgress, business
     * commands fail with Busy.
     */
    private static boolean busy = false;
    /**
     * While true, calling the command that is already running answers the waiting step instead of
     * starting a new business.
     */
    private static boolean waitProgress = false;

    public static HuashiApi getInstance() {
        if (_api == null)
            _api = new HuashiApi();
        return _api;
    }

    /**
     * Runs before the callback that ends the running command, so the listener may start a new
     * command from inside that callback.
     */
    public static void init() {
        busy = false;
        waitProgress = false;
        appState.resetTrans();
    }

    /**
     * For each step that the caller's stored data can already answer, the value is copied into
     * appState.trans and the business continues with no callback. Otherwise the listener gets
     * onProgress, and the caller replies by calling the same command method again, which reaches
     * processNext.
     */
    public static void progress(int actionId) {
        Log.d("API", "onProgress " + actionId);
        waitProgress = true;
        curActionId = actionId;
        // Settle reports settleInfo, every other command its TransInfo; step 15 replaces this with
        // the found transaction.
        Object info = (currCommand == EnumCommand.Settle) ? settleInfo : transInfo;
        switch (actionId) {
            case 2:
                // report the card number already read by the terminal, otherwise go on without asking
                if (!appState.autoReversal && appState.trans.getPanSource() != 1
                        && appState.trans.getPanSource() != 0
                        && !TextUtils.isEmpty(appState.trans.getPan())) {
                    transInfo.setPan(appState.trans.getPan());
                    break;
                }
                Controller.business.continueBusiness();
                return;
            case 4:
                String authCode = transInfo.getAuthCode();
                // For InitKey a non-empty value in sysInfo string 19 wins over the caller's code.
                // It is cleared right after copying, so it is used once and the next InitKey falls
                // back to the caller's code.
                String authcode_initkey = appState.sysInfo.getString(19);
                if (!TextUtils.isEmpty(authcode_initkey) && currCommand == EnumCommand.InitKey){
                    appState.trans.setAuthCode(authcode_initkey);
                    appState.sysInfo.setString(19, "");
                    Controller.business.continueBusiness();
                    return;
                } else {
                    if (!TextUtils.isEmpty(authCode)) {
                        // InitKey keeps the code as given; other commands pass it through
                        // FieldPadder.pad with width 6.
                        if (currCommand == EnumCommand.InitKey)
                            appState.trans.setAuthCode(authCode);
                        else
                            appState.trans.setAuthCode(FieldPadder.pad(authCode, 6));
                        Controller.business.continueBusiness();
                        return;
                    }
                }
                // No auth code is available, so the step goes to the listener.
                break;
            case 5:
                String expiryDate = transInfo.getExpiryDate();
                // Only a value of exactly 4 characters counts; null, empty or a 3-character value
                // sends the step to the listener.
                if (!TextUtils.isEmpty(expiryDate) && (expiryDate.length() == 4)) {
                    appState.trans.setExpiryDate(transInfo.getExpiryDate());
                    Controller.business.continueBusiness();
                    return;
                }
                break;
            case 6:
                // Zero or a negative batch means not given.
                if (transInfo.getOldBatch() > 0) {
                    appState.trans.setOldBatch(transInfo.getOldBatch());
                    Controller.business.continueBusiness();
                    return;
                }
                break;
            case 8:
                String oldRrn = transInfo.getOldRRN();
                // The reference number must be exactly 12 characters long.
                if (!TextUtils.isEmpty(oldRrn) && (oldRrn.length() == 12)) {
                    appState.trans.setOldRrn(oldRrn);
                    Controller.business.continueBusiness();
                    return;
                }
                break;
            case 9:
                if (transInfo.getOldTrace() > 0) {
                    appState.trans.setOldTrace(transInfo.getOldTrace());
                    Controller.business.continueBusiness();
                    return;
                }
                break;
            case 10:
                String oldTranDate = transInfo.getOldTransDate();
                if (!TextUtils.isEmpty(oldTranDate) && (oldTranDate.length() == 4)) {
                    appState.trans.setOldTransDate(oldTranDate);
                    Controller.business.continueBusiness();
                    return;
                }
                break;
            case 11:
                // The amount is an int and must be positive; 0 goes to the listener.
                if (transInfo.getTransAmount() > 0) {
                    appState.trans.setTransAmount(transInfo.getTransAmount());
                    Controller.business.continueBusiness();
                    return;
                }
                break;
            case 15:
                // Looks up the transaction by the old trace into appState.trans. If it is not
                // found, error ends the command with TransNotFound; otherwise the listener sees
                // the found transaction as info.
                if (!appState.transDao.findTrans(appState.trans.getOldTrace(), (byte) 1, (byte) -1, appState.trans)) {
                    error(EnumTransErrCode.TransNotFound.getCode());
                    return;
                }
                info = appState.buildTransInfo();
                break;
            default:
                break;
        }
        // Reached for steps without a stored answer and for ids not listed above, with the message
        // from EnumProgressCode.
        tradeListener.onProgress(currCommand, actionId, EnumProgressCode.getMessage(actionId), info);
    }

    /**
     * Takes the command explicitly because rejected calls fail before currCommand is updated. The
     * command in progress, if any, is left as it is.
     */
    public static void error(EnumCommand currCommand, int code) {
        tradeListener.onTransFailed(currCommand, code, EnumTransErrCode.getMessage(code));
    }

    /**
     * Ends the running command. init clears busy and waitProgress first, but currCommand is kept,
     * so the failure is reported under the command that was running.
     */
    public static void error(int code) {
        Log.d("API", "onError " + code);
        init();
        tradeListener.onTransFailed(currCommand, code, EnumTransErrCode.getMessage(code));
    }

    /**
     * For a command answered at once (getParam, setParam). The command in progress, if any, is left
     * as it is.
     */
    public static void transFinish(EnumCommand currCommand, Object info) {
        tradeListener.onTransSucceed(currCommand, info);
    }

    /**
     * Ends the running command successfully. For Settle the listener gets settleInfo as filled
     * during the business. For any other command transInfo is rebuilt from appState.trans, so the
     * caller receives the terminal's result rather than its own object.
     */
    public static void transFinish() {
        Log.d("API", "transFinish");
        Object info;
        if (currCommand == EnumCommand.Settle) {
            info = settleInfo;
            Log.d("API", "内卡消费   " + settleInfo.getCupSaleCount() + ", " + settleInfo.getCupSaleAmount());
        } else {
            transInfo = appState.buildTransInfo();
            info = transInfo;
            // only the last four digits of the card number are logged
            String pan = transInfo.getPan();
            Log.d("API", "pan:" + (pan != null && pan.length() > 4 ? "****" + pan.substring(pan.length() - 4) : "****"));
            Log.d("API", "transAmount:" + transInfo.getTransAmount());
            Log.d("API", "transDate:" + transInfo.getTransDate());
            Log.d("API", "transTime:" + transInfo.getTransTime());
        }
        // Called only after info is captured, because init resets the transaction through
        // appState.resetTrans.
        init();
        tradeListener.onTransSucceed(currCommand, info);
    }

    protected Context mContext = null;    // 上下文环境
    /**
     * Set by command methods only after their checks pass, so a rejected call leaves it unchanged.
     */
    public static EnumCommand currCommand;//当前命令码

    /**
     * Set by setContext; every command dereferences it, so setContext must run first.
     */
    public static PosApplication appState;
    /**
     * 0 when the caller's tid and mid match the first stored pair, 1 for the second; chosen by
     * checkAccountValid.
     */
    public static int acctIndex = 0;
    public int pinTimeout = 60;
    public int pinMin = 0;
    public int pinMax = 6;

    /**
     * A null context is ignored and appState keeps its earlier value. Otherwise the existing
     * PosApplication instance is reused, and one is constructed from the context and file name
     * only when none exists.
     */
    public synchronized void setContext(Context context, String fileName) {
        Log.d(TAG, "setContext");
        if (context != null) {
            mContext = context;
            appState = PosApplication.getInstance() != null ? PosApplication.getInstance() : new PosApplication(mContext, fileName);
        }
    }

    /**
     * True while an in-process caller's command runs: its steps are answered through progress.
     */
    public static boolean isBusy() {
        return busy;
    }

    /**
     * Only one listener is held and a new call replaces it. Every ending and progress path calls
     * it without a null check, so it must be set before any command.
     */
    public synchronized void setTradeListener(TradeListener listener) {
        tradeListener = listener;
    }

    /**
     * Answered at once through transFinish(cmd, info), leaving busy and any running command alone.
     */
    public synchronized void getParam() {
        Log.d(TAG, "getParam");
        ParamInfo p = new ParamInfo();
        p.setMid(appState.sysInfo.getString(1));
        p.setTid(appState.sysInfo.getString(2));
        p.setMerchantName(appState.sysInfo.getString(0));
        // sysInfo booleans are reported to the caller as 1 or 0.
        p.setCardInVoidSale(appState.sysInfo.getBoolean(24) ? 1 : 0);
        p.setPinInVoidSale(appState.sysInfo.getBoolean(32) ? 1 : 0);
        p.setKeyIndex(appState.sysInfo.getInt(14));
        p.setServerIP(appState.sysInfo.getString(3));
        p.setServerPort(appState.sysInfo.getInt(18));
        p.setTpdu(appState.sysInfo.getString(5));
        p.setCommTimeout(appState.sysInfo.getInt(13));
        p.setSignOn(appState.sysInfo.getBoolean(0));
        p.setTermCap(appState.sysInfo.getString(13));
        // The second pair is reported only while flag 70 is false, which setParam sets when a
        // second tid, mid and key index are all supplied.
        if (!appState.sysInfo.getBoolean(70)) {
            p.setMid2(appState.sysInfo.getString(25));
            p.setTid2(appState.sysInfo.getString(26));
            p.setKeyIndex2(appState.sysInfo.getInt(30));
            p.setSignOn2(appState.sysInfo.getBoolean(71));
        }
        transFinish(EnumCommand.GetParam, p);
    }

    //设置参数
    public synchronized void setParam(ParamInfo p) {
        Log.d(TAG, "setParam");

        String mid = p.getMid();
        if (!TextUtils.isEmpty(mid) && !mid.equals(appState.sysInfo.getString(1))) {
            if (appState.currentBatch().getTransCount() > 0) {
                error(EnumCommand.SetParam, EnumTransErrCode.CannotChangeMID.getCode());
                return;
            }
            appState.sysInfo.setString(1, mid);
        }

        String tid = p.getTid();
        if (!TextUtils.isEmpty(tid) && !tid.equals(appState.sysInfo.getString(2))) {
            if (appState.currentBatch().getTransCount() > 0) {
                error(EnumCommand.SetParam, EnumTransErrCode.CannotChangeTID.getCode());
                return;
            }
            appState.sysInfo.setString(2, tid);
        }

        String merchantName = p.getMerchantName();
        if (!TextUtils.isEmpty(merchantName) && !merchantName.equals(appState.sysInfo.getString(0))) {
            appState.sysInfo.setString(0, merchantName);
        }

        String serverIP = p.getServerIP();
        if (!TextUtils.isEmpty(serverIP) && !serverIP.equals(appState.sysInfo.getString(3))) {
            appState.sysInfo.setString(3, serverIP);
        }

        String tpdu = p.getTpdu();
        if (!TextUtils.isEmpty(tpdu) && !tpdu.equals(appState.sysInfo.getString(5))) {
            appState.sysInfo.setString(5, tpdu);
        }

        int keyIndex = p.getKeyIndex();
        // Key index 0 is accepted; only negative values mean not given.
        if (keyIndex >= 0 && keyIndex != appState.sysInfo.getInt(14)) {
            appState.sysInfo.setInt(14, keyIndex);
        }

        int port = p.getServerPort();
        // Port and timeout must be positive; 0 leaves the stored value.
        if (port > 0 && port != appState.sysInfo.getInt(18)) {
            appState.sysInfo.setInt(18, port);
        }

        int timeOut = p.getCommTimeout();
        if (timeOut > 0 && timeOut != appState.sysInfo.getInt(13)) {
            appState.sysInfo.setInt(13, timeOut);
        }

        int cardInVoidSale = p.getCardInVoidSale();
        // A negative value leaves the flag as it is, 1 sets it, and any other non-negative value
        // such as 0 or 2 clears it.
        if (cardInVoidSale >= 0) {
            appState.sysInfo.setBoolean(24, (cardInVoidSale == 1));
        }

        int pinInVoidSale = p.getPinInVoidSale();
        if (pinInVoidSale >= 0) {
            appState.sysInfo.setBoolean(32, (pinInVoidSale == 1));
        }

        String tid2 = p.getTid2();
        String mid2 = p.getMid2();
        int kek2 = p.getKeyIndex2();
        // The second account needs all three values. Otherwise flag 70 is set and the stored
        // second tid and mid stay, but getParam and checkAccountValid ignore them. A new second
        // account resets flag 71, which getParam reports as signOn2.
        if (!TextUtils.isEmpty(tid2) && !TextUtils.isEmpty(mid2) && kek2 >= 0) {
            appState.sysInfo.setBoolean(70, false);
            appState.sysInfo.setString(26, tid2);
            appState.sysInfo.setString(25, mid2);
            appState.sysInfo.setInt(30, kek2);
            appState.sysInfo.setBoolean(71, false);
        } else {
            appState.sysInfo.setBoolean(70, true);
        }

        transFinish(EnumCommand.SetParam, null);
    }

    /**
     * While flag 70 is true every tid and mid pass, even null, and acctIndex keeps its last value.
     * Otherwise the pair must match one stored pair; for example a tid equal to sysInfo 26 and a
     * mid equal to sysInfo 25 give acctIndex 1. If both stored pairs are equal, index 0 wins.
     */
    private boolean checkAccountValid(String tid, String mid) {
        boolean isValid = true;
        if (!appState.sysInfo.getBoolean(70)) {
            if (TextUtils.isEmpty(tid) || TextUtils.isEmpty(mid)) isValid = false;
            else if (tid.equals(appState.sysInfo.getString(2)) && mid.equals(appState.sysInfo.getString(1)))
                acctIndex = 0;
            else if (tid.equals(appState.sysInfo.getString(26)) && mid.equals(appState.sysInfo.getString(25)))
                acctIndex = 1;
            else
                isValid = false;
        }
        if (!isValid) {
            Log.d(TAG, "checkAccountValid = false");
            Log.d(TAG, "tid[" + tid + "]mid[" + mid + "]");
            Log.d(TAG, "tid1[" + appState.sysInfo.getString(2) + "]mid1[" + appState.sysInfo.getString(1) + "]");
            Log.d(TAG, "tid2[" + appState.sysInfo.getString(26) + "]mid2[" + appState.sysInfo.getString(25) + "]");
        }
        return isValid;
    }

    /**
     * Applies the caller's new transInfo to the step in curActionId. An invalid answer calls
     * progress again, so the listener is asked the same step once more. A valid answer lets the
     * business continue.
     */
    private void processNext() {
        // Cleared first, so a step that is asked again through progress sets it back to true.
        waitProgress = false;
        // actions 12, 7 and 13 are handed straight back to the controller
        if (curActionId != 12 && curActionId != 7 && curActionId != 13) {
            switch (curActionId) {
                case 4:
                    // Unlike progress, this step does not look at the stored sysInfo auth code.
                    String authCode = transInfo.getAuthCode();
                    if (!TextUtils.isEmpty(authCode)) {
                        if (currCommand == EnumCommand.InitKey)
                            appState.trans.setAuthCode(authCode);
                        else
                            appState.trans.setAuthCode(FieldPadder.pad(authCode, 6));
                    } else {
                        progress(curActionId);
                        return;
                    }
                    break;
                case 5:
                    String expiryDate = transInfo.getExpiryDate();
                    if (!TextUtils.isEmpty(expiryDate) && (expiryDate.length() == 4)) {
                        appState.trans.setExpiryDate(transInfo.getExpiryDate());
                        break;
                    }
                    progress(curActionId);
                    return;
                case 6:
                    int batchNo = transInfo.getOldBatch();
                    if (batchNo < 1) {
                        progress(curActionId);
                        return;
                    }
                    appState.trans.setOldBatch(batchNo);
                    break;
                case 7:
                    String password = transInfo.getPinBlock();
                    if (!TextUtils.isEmpty(password) && password.length() == 16) {
                        appState.trans.setPinBlock(FieldPadder.hexToBytes(password));
                        appState.trans.setPinFlag((byte) 16);
                        break;
                    }
                    appState.trans.setPinBlock(null);
                    appState.trans.setPinFlag((byte) 32);
                    break;
                case 8:
                    String oldRrn = transInfo.getOldRRN();
                    if (!TextUtils.isEmpty(oldRrn) && (oldRrn.length() == 12)) {
                        appState.trans.setOldRrn(oldRrn);
                        break;
                    }
                    progress(curActionId);
                    return;
                case 9:
                    int trace = transInfo.getOldTrace();
                    if (trace < 1) {
                        progress(curActionId);
                        return;
                    }
                    appState.trans.setOldTrace(trace);
                    break;
                case 10:
                    String oldTransDate = transInfo.getOldTransDate();
                    if (!TextUtils.isEmpty(oldTransDate) && (oldTransDate.length() == 4)) {
                        appState.trans.setOldTransDate(oldTransDate);
                        break;
                    }
                    progress(curActionId);
                    return;
                case 11:
                    int transAmount = transInfo.getTransAmount();
                    if (transAmount < 1) {
                        progress(curActionId);
                        return;
                    }
                    appState.trans.setTransAmount(transAmount);
                    break;
                case 15:
                    // Readies the found transaction for the new command. The ICC data and track 2
                    // are cleared. The original batch, trace and date are copied unless the code
                    // is 16 with status 0.
                    appState.trans.setTransCode(appState.getTransCode());
                    appState.trans.setOrigAmount(appState.trans.getTransAmount());
                    appState.trans.setIccData((byte[]) null);
                    appState.trans.setTrack2("");
                    appState.trans.setCsn((byte) -1);
                    if ((appState.getTransCode() != 16) || (appState.trans.getUploadTransFlag() != 0)) {
                        appState.trans.setOldBatch(appState.currentBatch().getBatchNo());
                        appState.trans.setOldTrace(appState.trans.getSavedTrace());
                        appState.trans.setOldTransDate(appState.trans.getSavedTransDate());
                    }
                    appState.trans.setEntryMode((byte) 1);
                    appState.trans.setPinFlag((byte) 32);
                    break;
                default:
                    break;
            }
            // Reached only after a valid answer; every branch asking again has already returned.
            Controller.business.continueBusiness();
        } else {
            Log.d(TAG, "processNext, Controller.business.directAction(" + curActionId + ")");
            Controller.business.directAction(curActionId, true);
        }
    }

    /**
     * Same check as the other business commands. Busy without a waiting step fails with Busy. A
     * step of another command waiting, or an unmatched account, fails with ParaError. Either
     * failure is reported under InitKey and the running command is left alone. Otherwise the data
     * either answers the waiting step or starts business 75.
     */
    public synchronized void initKey(TransInfo initKey) {
        Log.d(TAG, "initKey");
        if (busy && !waitProgress) error(EnumCommand.InitKey, EnumTransErrCode.Busy.getCode());
        else if ((waitProgress && (currCommand != EnumCommand.InitKey)) || !checkAccountValid(initKey.getTid(), initKey.getMid()))
            error(EnumCommand.InitKey, EnumTransErrCode.ParaError.getCode());
        else {
            busy = true;
            currCommand = EnumCommand.InitKey;

            // Replaced before processNext, which reads the step's answer from it.
            transInfo = initKey;
            if (waitProgress)
                processNext();
            else
                Controller.startBusiness(75);
        }
    }

    public synchronized void login(TransInfo l) {
        Log.d(TAG, "login");
        if (busy && !waitProgress) error(EnumCommand.Login, EnumTransErrCode.Busy.getCode());
        else if ((waitProgress && (currCommand != EnumCommand.Login)) || !checkAccountValid(l.getTid(), l.getMid())) {
            Log.d(TAG, "paraError, wzaitProgress = " + waitProgress + ", currCommand = " + currCommand);
            error(EnumCommand.Login, EnumTransErrCode.ParaError.getCode());
        } else {
            busy = true;
            currCommand = EnumCommand.Login;

            transInfo = l;
            if (waitProgress) {
                Log.d(TAG, "processNext");
                processNext();
            } else {
                Log.d(TAG, "start login");
                Controller.startBusiness(11);
            }
        }
    }

    /**
     * Allowed only while flag 70 is true, with one account. transInfo is not replaced, so steps
     * read the data left by the previous command.
     */
    public synchronized void login() {
        Log.d(TAG, "login");
        if (busy && !waitProgress) {
            error(EnumCommand.Login, EnumTransErrCode.Busy.getCode());
        } else if ((waitProgress && (currCommand != EnumCommand.Login)) || !appState.sysInfo.getBoolean(70)) {
            error(EnumCommand.Login, EnumTransErrCode.ParaError.getCode());
        } else {
            busy = true;
            currCommand = EnumCommand.Login;

            if (waitProgress) {
                processNext();
            } else {
                Controller.startBusiness(11);
            }
        }
    }

    /**
     * Starts business 0, or answers a waiting Balance step.
     */
    public synchronized void balance(TransInfo b) {
        Log.d(TAG, "balance");
        if (busy && !waitProgress) error(EnumCommand.Balance, EnumTransErrCode.Busy.getCode());
        else if ((waitProgress && (currCommand != EnumCommand.Balance)) || !checkAccountValid(b.getTid(), b.getMid()))
            error(EnumCommand.Balance, EnumTransErrCode.ParaError.getCode());
        else {
            busy = true;
            currCommand = EnumCommand.Balance;

            transInfo = b;
            if (waitProgress)
                processNext();
            else
                Controller.startBusiness(0);
        }
    }

    /**
     * Starts business 1, or answers a waiting Sale step.
     */
    public synchronized void sale(TransInfo s) {
        Log.d(TAG, "sale");
        if (busy && !waitProgress) error(EnumCommand.Sale, EnumTransErrCode.Busy.getCode());
        else if ((waitProgress && (currCommand != EnumCommand.Sale)) || !checkAccountValid(s.getTid(), s.getMid()))
            error(EnumCommand.Sale, EnumTransErrCode.ParaError.getCode());
        else {
            busy = true;
            currCommand = EnumCommand.Sale;

            transInfo = s;
            if (waitProgress)
                processNext();
            else
                Controller.startBusiness(1);
        }
    }

    /**
     * Starts business 35, or answers a waiting UpcashSale step.
     */
    public synchronized void upcashSale(TransInfo ua) {
        Log.d(TAG, "upcashSale");
        if (busy && !waitProgress) error(EnumCommand.UpcashSale, EnumTransErrCode.Busy.getCode());
        else if ((waitProgress && (currCommand != EnumCommand.UpcashSale)) || !checkAccountValid(ua.getTid(), ua.getMid()))
            error(EnumCommand.UpcashSale, EnumTransErrCode.ParaError.getCode());
        else {
            busy = true;
            currCommand = EnumCommand.UpcashSale;

            transInfo = ua;
            if (waitProgress)
                processNext();
            else
                Controller.startBusiness(35);
        }
    }

    /**
     * Starts business 13, or answers a waiting VoidSale step.
     */
    public synchronized void voidSale(TransInfo vs) {
        Log.d(TAG, "voidSale");
        if (busy && !waitProgress) error(EnumCommand.VoidSale, EnumTransErrCode.Busy.getCode());
        else if ((waitProgress && (currCommand != EnumCommand.VoidSale)) || !checkAccountValid(vs.getTid(), vs.getMid()))
            error(EnumCommand.VoidSale, EnumTransErrCode.ParaError.getCode());
        else {
            busy = true;
            currCommand = EnumCommand.VoidSale;

            transInfo = vs;
            if (waitProgress)
                processNext();
            else
                Controller.startBusiness(13);
        }
    }

    /**
     * Starts business 3, or answers a waiting Refund step.
     */
    public synchronized void refund(TransInfo r) {
        Log.d(TAG, "refund");
        if (busy && !waitProgress) error(EnumCommand.Refund, EnumTransErrCode.Busy.getCode());
        else if ((waitProgress && (currCommand != EnumCommand.Refund)) || !checkAccountValid(r.getTid(), r.getMid()))
            error(EnumCommand.Refund, EnumTransErrCode.ParaError.getCode());
        else {
            busy = true;
            currCommand = EnumCommand.Refund;

            transInfo = r;
            if (waitProgress)
                processNext();
            else
                Controller.startBusiness(3);
        }
    }

    /**
     * settleInfo is rebuilt for the given pair on every accepted call, including one that answers
     * a waiting step; transInfo is left alone.
     */
    public synchronized void settle(String tid, String mid) {
        Log.d(TAG, "settle");
        if (busy && !waitProgress) error(EnumCommand.Settle, EnumTransErrCode.Busy.getCode());
        else if ((waitProgress && (currCommand != EnumCommand.Settle)) || !checkAccountValid(tid, mid))
            error(EnumCommand.Settle, EnumTransErrCode.ParaError.getCode());
        else {
            busy = true;
            currCommand = EnumCommand.Settle;

            settleInfo = appState.buildSettleInfo(tid, mid);
            if (waitProgress)
                processNext();
            else
                Controller.startBusiness(59);
        }
    }

    /**
     * Allowed only while flag 70 is true, and settles the first stored tid and mid pair.
     */
    public synchronized void settle() {
        Log.d(TAG, "settle");
        if (busy && !waitProgress) error(EnumCommand.Settle, EnumTransErrCode.Busy.getCode());
        else if ((waitProgress && (currCommand != EnumCommand.Settle)) || !appState.sysInfo.getBoolean(70))
            error(EnumCommand.Settle, EnumTransErrCode.ParaError.getCode());
        else {
            busy = true;
            currCommand = EnumCommand.Settle;

            settleInfo = appState.buildSettleInfo(appState.sysInfo.getString(2), appState.sysInfo.getString(1));
            if (waitProgress)
                processNext();
            else
                Controller.startBusiness(59);
        }
    }

    /**
     * No account check; only the busy and waiting-step checks apply before business 73.
     */
    public synchronized void downloadAID() {
        Log.d(TAG, "downloadAID");
        if (busy && !waitProgress) error(EnumCommand.DownloadAID, EnumTransErrCode.Busy.getCode());
        else if ((waitProgress && (currCommand != EnumCommand.DownloadAID)))
            error(EnumCommand.DownloadAID, EnumTransErrCode.ParaError.getCode());
        else {
            busy = true;
            currCommand = EnumCommand.DownloadAID;

            if (waitProgress)
                processNext();
            else
                Controller.startBusiness(73);
        }
    }

    /**
     * No account check; starts business 72 or answers a waiting DownloadCAPK step.
     */
    public synchronized void downloadCAPK() {
        Log.d(TAG, "downloadCAPK");
        if (busy && !waitProgress) error(EnumCommand.DownloadCAPK, EnumTransErrCode.Busy.getCode());
        else if ((waitProgress && (currCommand != EnumCommand.DownloadCAPK)))
            error(EnumCommand.DownloadCAPK, EnumTransErrCode.ParaError.getCode());
        else {
            busy = true;
            currCommand = EnumCommand.DownloadCAPK;

            if (waitProgress)
                processNext();
            else
                Controller.startBusiness(72);

        }
    }

    /**
     * Answered at once, with no business: findTrans fills appState.trans, and transFinish or error
     * reports it and clears busy. Unlike the business commands, it is refused even while a step is
     * waiting.
     */
    public synchronized void queryLastTrans(TransInfo q) {
        Log.d(TAG, "queryLastTrans");
        if (busy) error(EnumCommand.QueryLastTrans, EnumTransErrCode.Busy.getCode());
        else if (appState.currentBatch().getTransCount() == 0)
            error(EnumCommand.QueryLastTrans, EnumTransErrCode.NoTransInTerminal.getCode());
        else {
            busy = true;
            transInfo = q;
            currCommand = EnumCommand.QueryLastTrans;
            boolean	found = appState.transDao.findTrans(-1, (byte) -1, (byte) -1, appState.trans);
            if (found)
                transFinish();
            else
                error(EnumTransErrCode.NoTransInTerminal.getCode());
        }
    }

    public synchronized void queryAnyTrans(TransInfo q) {
        Log.d(TAG, "queryAnyTrans");
        if (busy) error(EnumCommand.QueryAnyTrans, EnumTransErrCode.Busy.getCode());
        else if (q.getOldTrace() <= 0)
            error(EnumCommand.QueryAnyTrans, EnumTransErrCode.ParaError.getCode());
        else if (appState.currentBatch().getTransCount() == 0)
            error(EnumCommand.QueryAnyTrans, EnumTransErrCode.NoTransInTerminal.getCode());
        else {
            busy = true;
            transInfo = q;
            currCommand = EnumCommand.QueryAnyTrans;
            boolean	found = appState.transDao.findTrans(transInfo.getOldTrace(), (byte)-1, (byte)-1, appState.trans);
            if (found)
                transFinish();
            else
                error(EnumTransErrCode.NoTransInTerminal.getCode());
        }
    }

    /**
     * No busy check: it marks EndTrans as the command, resets the error code to 0 and stops the
     * running business.
     */
    public synchronized void endTrans() {
        Log.d(TAG, "endTrans");
        busy = true;
        currCommand = EnumCommand.EndTrans;

        appState.setErrorCode(0);
        Controller.business.stop();
    }

}
