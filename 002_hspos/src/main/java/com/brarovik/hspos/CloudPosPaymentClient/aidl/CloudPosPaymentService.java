/*
 * Runs payment requests that arrive as JSON strings from the remote binder. handleRequest parses
 * the request into the shared static jsonData, loads card, amount and option fields into the
 * engine's current transaction, checks per-type preconditions, and then either answers at once or
 * starts the transaction through runTrans. runTrans opens the main activity, or for types 11 and
 * 85 starts the controller directly, and then blocks the calling thread on a zero-permit
 * semaphore. When the transaction ends, exitTrans has appendRespInfo write the result and details
 * into jsonData and then releases the waiting thread. buildResponse reconciles handleRequest's
 * code with any RespCode already written, serializes jsonData and clears it.
 */
package com.brarovik.hspos.CloudPosPaymentClient.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.util.AmountFormatter;
import com.brarovik.util.FieldPadder;
import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.hspos.bank.DefaultBytes;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.iso.RespCode;
import com.brarovik.hspos.iso.ResponseCodes;
import com.brarovik.hspos.settings.SettingsStore;
import com.brarovik.hspos.ui.MainActivity;

import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member except onBind and the binder field is static, so the state below is shared by all
 * bindings; the binder's synchronized methods keep calls through it from overlapping on that
 * state.
 */
public class CloudPosPaymentService extends Service implements DefaultBytes{
    static final String TAG = CloudPosPaymentService.class.getSimpleName();
    protected final static PosApplication engine = PosApplication.getInstance();
    protected final static SettingsStore paramStore = engine.terminalParams;
    /**
     * Request object that is also the reply: handleRequest fills it from the caller's JSON,
     * appendRespInfo and type 99 add result fields, and buildResponse serializes it and then sets
     * it to null. It stays null when the request text fails to parse.
     */
    static JSONObject jsonData;
    /**
     * Starts with no permits, so runTrans blocks until exitTrans releases one; exitTrans releases
     * only when the count is 0, which keeps it at most 1.
     */
    private final static Semaphore transSemaphore = new Semaphore(0);
    /**
     * Set false at the start of each runTrans and true on the first appendRespInfo, so the result
     * is written once per transaction even if appendRespInfo is reached again.
     */
    private static boolean responseSent ;
    /**
     * Operator applied to the engine for the length of each request; a login (type 11) by an
     * operator with permission 1 replaces it for later requests.
     */
    private static String operatorCode = "01";
    private final ICloudPay.Stub binder = new CloudPosPaymentBinder(this);
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returns "00" when the request was handled or its transaction has run; otherwise it returns a
     * numeric code or a message text, which buildResponse turns into the reply's RespCode. A parse
     * failure returns "101" before the operator is swapped, so the finally block below runs only
     * for parsed requests.
     */
    static String handleRequest(int transType, String jsonDataStr) {
        try {
            jsonData = new JSONObject(jsonDataStr);
        } catch (JSONException e) {
            return "101";
        }

        // 保存最新操作员编号。结束交易时恢复最新操作员
        String lastOperatorCode = engine.getOperatorCode();
        // Every return below passes through the finally block, which puts back the engine's
        // previous operator.
        engine.setOperatorCode(operatorCode);
        try {
            if (transType == -1) {
                // A missing or non-numeric TransType defaults to 1.
                transType = jsonData.optInt("TransType", 1);
            }
            // CardControl 2 continues a transaction whose card was already read under CardControl
            // 1. Any value other than 1 or 2 is treated as 0.
            int cardCtrlStat = jsonData.optInt("CardControl", 0);
            if(cardCtrlStat == 2){
                if(engine.trans.getCardControl() != 1){
                    return "卡状态异常";
                }
            }else if(cardCtrlStat != 1){
                cardCtrlStat = 0;
            }

            // A CardControl 2 request that gets here has already found the engine at 1, so the
            // reset runs exactly when cardCtrlStat is not 2, and a continuation keeps its stored
            // card data.
            if(cardCtrlStat != 2 || engine.trans.getCardControl() != 1){
                engine.resetTrans();
            }
            if(jsonData.has("TransIndexCode")){
                String transIndexCode = jsonData.getString("TransIndexCode").trim();
                engine.trans.setTransIndexCode(transIndexCode);
            }
            String cardInfo2 = jsonData.optString("cardInfo2").trim();
            String cardInfo3 = jsonData.optString("cardInfo3").trim();
            String cardNum  = jsonData.optString("CardNum").trim();
            String cardNumTrack2 = AmountFormatter.cardNumFromTrack2(cardInfo2);
            // CardNum from the request wins; the number taken from track 2 is used only when
            // CardNum is empty.
            if(TextUtils.isEmpty(cardNum) && !TextUtils.isEmpty(cardNumTrack2)){
                cardNum = cardNumTrack2;
            }
            // A continuation is refused with "101" unless the card number or the track 2 data
            // matches what the earlier request stored.
            if(cardCtrlStat == 2){
                if(!cardNum.equals(engine.trans.getCardNum()) && !cardInfo2.equals(engine.trans.getTrack2())){
                    return "101";
                }
            }
            engine.trans.setCardControl(cardCtrlStat);
            engine.trans.setCardInserted(jsonData.optInt("CardInserted", 0));
            // A continuation keeps the earlier request's card data and amount, so any TransAmount
            // in a CardControl 2 request is ignored.
            if(cardCtrlStat != 2){
                engine.trans.setCardNum(cardNum);
                engine.trans.setTrack2(cardInfo2);
                engine.trans.setTrack3(cardInfo3);
                if(!TextUtils.isEmpty(cardInfo2)){
                    engine.trans.setCardReadMode((byte) 2);
                }
                if (jsonData.has("TransAmount")) {
                    int amount = jsonData.getInt("TransAmount");
                    Log.d(TAG, "amount:"+amount);
                    // The amount must lie in 1..999999999, so 0, negatives and 1000000000 return
                    // the error text.
                    if (amount > 999999999 || amount <= 0) {
                        return "金额格式错误";
                    }
                    engine.trans.setAmountPreset(true);
                    engine.trans.setAmount(amount);
                }
            }

            if (jsonData.has("OrderNumber")) {
                engine.trans.setOrderNumber(jsonData.getString("OrderNumber"));
            }
            if(jsonData.has("ScanCode")){
                engine.trans.setScanCode(jsonData.getString("ScanCode"));
            }


            // Reset on every request so an earlier request's setting doesn't carry over. Only the
            // value 1 suppresses the receipt, and a non-numeric value throws, which yields "101".
            engine.noPrintReceipt = false;
            if (jsonData.has("NoPrintReceipt")) {
                String temp = jsonData.getString("NoPrintReceipt");
                Log.e("NoPrintReceipt", temp);
                engine.noPrintReceipt = jsonData.getInt("NoPrintReceipt") == 1;
            }

            // Types that start a transaction return "00" only after runTrans's wait ends, and by
            // then appendRespInfo has normally put the real outcome into jsonData's RespCode.
            switch (transType) {
            case 0:
                runTrans(0);
                return "00";
            case 1:
                runTrans(1);
                return "00";
            case 3:
                // AdminPass is optional. When present it must equal stored parameter 7 or the
                // request gets "108"; a match marks the transaction as already checked.
                if(jsonData.has("AdminPass")){
                    if(!jsonData.getString("AdminPass").equals(paramStore.getString(7))){
                        return "108";
                    }
                    engine.trans.setAdminPassChecked(true);
                }
                runTrans(3);
                return "00";
            case 11:
                String optCode = jsonData.optString("OptCode");
                String optPass = jsonData.optString("OptPass");
                // Removed so the credentials are not echoed back, since the reply is built from
                // this same object.
                jsonData.remove("OptCode");
                jsonData.remove("OptPass");

                // 检查密码
                String err = engine.verifyPassword(optCode, optPass);
                // A non-null result from verifyPassword is returned as the response code text.
                if(err != null ){
                    return err;
                }
                int operatorType = engine.getCurrentPermission();
                // Only permission 1 runs a login (11) and becomes the request operator; any other
                // permission runs type -1.
                transType = -1;
                if(1 == operatorType){
                    operatorCode = optCode;
                    transType = 11;
                }
                runTrans(transType);
                jsonData.put("OperatorType", operatorType);
                return "00";
            case 13:
                if(jsonData.has("AdminPass")){
                    if(!jsonData.getString("AdminPass").equals(paramStore.getString(7))){
                        return "108";
                    }
                    engine.trans.setAdminPassChecked(true);
                }
                if(jsonData.has("OriTraceNo")){
                    int oriTraceNo = jsonData.getInt("OriTraceNo");
                    // Bounds are exclusive: 1..999998 is accepted, so 0 and 999999 get the error
                    // text.
                    if(0<oriTraceNo && oriTraceNo<999999){
                        engine.trans.setOriginalTrace(oriTraceNo);
                        engine.trans.setOriginalTracePreset(true);
                    }else{
                        return "凭证号格式错";
                    }
                }
                runTrans(13);
                return "00";
            case 59:
                // Settlement of an empty current batch answers "109" without starting anything.
                if(engine.getCurrentBatch().getRecordCount() == 0){
                    return "109";
                }
                runTrans(59);
                return "00";
            case 77:
                runTrans(77);
                return "00";
            case 78:
                runTrans(78);
                return "00";
            case 79:
                runTrans(79);
                return "00";
            case 80:
                runTrans(80);
                return "00";
            case 81:
                runTrans(81);
                return "00";
            case 82:
                runTrans(82);
                return "00";
            case 83:
                runTrans(83);
                return "00";
            case 84:
                runTrans(84);
                return "00";
            case 85:
                // A direct reversal request always answers "114"; type 85 runs only through the
                // code 100085 handled below.
                return "114";
            case 99:
                // Answers at once from terminal parameters and engine state. No transaction runs
                // and no RespCode is written, so buildResponse supplies one for "00".
                jsonData.put("MerchantName", paramStore.getString(0));
                jsonData.put("MerchantID", paramStore.getString(1));
                jsonData.put("TerminalID", paramStore.getString(2));
                String operatorId = engine.getOperatorCode();
                jsonData.put("OperatorID", operatorId);
                jsonData.put("SignOn", paramStore.isSecondarySwitchOn(0)?"1":"0");
				jsonData.put("CardControl", engine.trans.getCardControl());
                return "00";
            case 147:
                runTrans(147);
                return "00";
            case 152:
                // Same original-trace rule as type 13, but without the AdminPass check.
                if(jsonData.has("OriTraceNo")){
                    int oriTraceNo = jsonData.getInt("OriTraceNo");
                    if(0<oriTraceNo && oriTraceNo<999999){
                        engine.trans.setOriginalTrace(oriTraceNo);
                        engine.trans.setOriginalTracePreset(true);
                    }else{
                        return "凭证号格式错";
                    }
                }
                runTrans(152);
                return "00";

            default:
                // 100000..100999 select an integrated function by its offset
                if (100000 <= transType && transType < 101000) {
                    transType -= 100000;
                    runTrans(transType);
                    return "00";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Also reached when a field that is present has the wrong type, such as a non-numeric
            // TransAmount or OriTraceNo.
            return "101";
        } finally {
            // 恢复上一个操作员
            engine.setOperatorCode(lastOperatorCode);
        }
        return "104";
    }

    /**
     * Runs on the binder thread and returns only after exitTrans releases the semaphore or the
     * wait is interrupted.
     */
    static void runTrans(int transType) {
        // before the start: a job run here (11, 85) may end, and answer, before the wait below
        responseSent = false;
        // A continuation (CardControl 2) keeps the engine's current saveMode.
        if(engine.trans.getCardControl() != 2){
            engine.saveMode = 1;
        }
        engine.setTransType(transType);
        // Types 11 and 85 run through the controller with no screen. Every other type opens the
        // main activity, and SINGLE_TOP reuses it when it is already on top.
        if(engine.getTransType() != 11 && engine.getTransType() != 85){
            Intent intent = new Intent(engine, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            engine.startActivity(intent);
        }else{
            engine.saveMode = 2;
            Controller.startBusiness(engine.getTransType());
        }

        try {
            // An interrupt ends the wait early, and the caller still returns "00".
            transSemaphore.acquire(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when a transaction ends. It acts only when the permit count is 0, so a second call
     * before the waiting thread wakes does nothing. The result is written into jsonData before the
     * release, so buildResponse sees it.
     */
    public static void exitTrans() {
        if(transSemaphore.availablePermits() == 0){
            if (engine.trans.getCardControl() != 1) {
                // saveMode 4 is set unless the transaction is in card-read mode (CardControl 1).
                engine.saveMode = 4;
            }
            appendRespInfo();
            transSemaphore.release();
        }
    }

    /**
     * Picks RespCode and RespDesc by priority. An engine error code above 0 gives FF, and a
     * missing host response gives 102 (or card data in card-read mode). An acceptable response
     * gives 00 plus details; otherwise the result is a reject or the host's own code.
     */
    public static void appendRespInfo() {
        try{
            if (responseSent){
                return;
            }
            // Marked before building, so an exception part way through still counts as sent.
            responseSent = true;
            boolean fNeedAppendOtherInfo = false;
            byte[] responseCode = engine.trans.getResponseCode();
            String respCode = "00";
            String respDesc = "交易成功";
            byte transStat = engine.trans.getTransStatus();
            int err_code = engine.getErrorCode();
            if(err_code > 0){
                respCode = "FF";
                respDesc = EnumTransErrCode.getMessage(err_code);
            } else if(responseCode == null){
                // In card-read mode (CardControl 1) no host response is expected. RespCode stays
                // 00 and the card number goes back, with CardInserted 1 only for entry mode 5.
                if(engine.trans.getCardControl() != 1){
                    respCode = "102";
                    respDesc = ErrorResponse.getResponseDesc(respCode);
                }else{
                    jsonData.put("CardNum", engine.trans.getCardNum());
                    jsonData.put("CardInserted", engine.trans.getEntryMode() == 5?1:0);
                }
            } else{
                if(engine.isResponseAcceptable()){
                    // 交易成功
                    fNeedAppendOtherInfo = true;
                }else if(transStat == 0
                        || (transStat == 2 && engine.trans.getCommErrorCode() == 3)){
                    // Status 0, or status 2 with communication error 3, is reported as FE whatever
                    // the host code says.
                    respCode = "FE";
                    respDesc = "交易拒绝";
                }else{
                    // 交易失败
                    respCode = new String(responseCode);
                    // An empty host code, or 00 that still failed the acceptance check, becomes
                    // FE. An unknown code keeps its value, with 交易失败 as its text.
                    if(TextUtils.isEmpty(respCode) || respCode.equals("00")){
                        respCode = "FE";
                        respDesc = "交易拒绝";
                    }else{
                        RespCode transResult = ResponseCodes.find(respCode);
                        respDesc = transResult != null ? transResult.description : "交易失败";
                    }
                }
            }

            jsonData.put("RespCode", respCode);
            jsonData.put("RespDesc", respDesc);
            // Details are added only for accepted responses. This switch uses the engine's type,
            // while the branches in its default case test the transaction record's own type.
            if (fNeedAppendOtherInfo) {
                jsonData.put("MID", engine.trans.getMerchantId());
                jsonData.put("TID", engine.trans.getTerminalId());
                jsonData.put("MerchantName", engine.trans.getMerchantName());
				jsonData.put("OptCode", engine.getOperatorCode());
                jsonData.put("TransDate", engine.trans.getTransDate());
                jsonData.put("TransTime", engine.trans.getTransTime());
                switch (engine.getTransType()) {
                    case 0:
                        jsonData.put("BalanceAmount", engine.trans.getBalanceAmount());
                        break;
                    case 11:
                        jsonData.put("BatchNum", engine.getCurrentBatch().getBatchNo());
                        break;
                    case 59:
                        jsonData.put("BatchNum", engine.getOtherBatch().getBatchNo());
                        // Totals come from the other batch, not the current one. Counts are padded
                        // to 3 characters and formatted amounts to 17, both with spaces.
                        jsonData.put("CupSaleCount", FieldPadder.pad(Integer.toString(engine.getOtherBatch().getCupSaleCount()), 3, ' ', true));
                        jsonData.put("CupSaleAmount", FieldPadder.pad(AmountFormatter.formatAmount(engine.getOtherBatch().getCupSaleAmount()), 17, ' ', true));
                        jsonData.put("CupCashCount",  FieldPadder.pad(Integer.toString(engine.getOtherBatch().getCupCashCount()), 3, ' ', true));
                        jsonData.put("CupCashAmount",  FieldPadder.pad(AmountFormatter.formatAmount(engine.getOtherBatch().getCupCashAmount()), 17, ' ', true));
                        jsonData.put("CupAuthCompCount", FieldPadder.pad(Integer.toString(engine.getOtherBatch().getCupAuthCompCount()), 3, ' ', true));
                        jsonData.put("CupAuthCompAmount", FieldPadder.pad(AmountFormatter.formatAmount(engine.getOtherBatch().getCupAuthCompAmount()), 17, ' ', true));
                        jsonData.put("CupAuthSettleCount", FieldPadder.pad(Integer.toString(engine.getOtherBatch().getCupAuthSettleCount()), 3, ' ', true));
                        jsonData.put("CupAuthSettleAmount", FieldPadder.pad(AmountFormatter.formatAmount(engine.getOtherBatch().getCupAuthSettleAmount()), 17, ' ', true));
                        jsonData.put("CupOfflineCount", FieldPadder.pad(Integer.toString(engine.getOtherBatch().getCupOfflineCount()), 3, ' ', true));
                        jsonData.put("CupOfflineAmount", FieldPadder.pad(AmountFormatter.formatAmount(engine.getOtherBatch().getCupOfflineAmount()), 17, ' ', true));
                        jsonData.put("CupRefundCount", FieldPadder.pad(Integer.toString(engine.getOtherBatch().getCupRefundCount()), 3, ' ', true));
                        jsonData.put("CupRefundAmount", FieldPadder.pad(AmountFormatter.formatAmount(engine.getOtherBatch().getCupRefundAmount()), 17, ' ', true));
                        jsonData.put("CupLoadCount", FieldPadder.pad(Integer.toString(engine.getOtherBatch().getCupLoadCount()), 3, ' ', true));
                        jsonData.put("CupLoadAmount", FieldPadder.pad(AmountFormatter.formatAmount(engine.getOtherBatch().getCupLoadAmount()), 17, ' ', true));
                        jsonData.put("AbrSaleCount", FieldPadder.pad(Integer.toString(engine.getOtherBatch().getAbrSaleCount()), 3, ' ', true));
                        jsonData.put("AbrSaleAmount", FieldPadder.pad(AmountFormatter.formatAmount(engine.getOtherBatch().getAbrSaleAmount()), 17, ' ', true));
                        jsonData.put("AbrCashCount", FieldPadder.pad(Integer.toString(engine.getOtherBatch().getAbrCashCount()), 3, ' ', true));
                        jsonData.put("AbrCashAmount", FieldPadder.pad(AmountFormatter.formatAmount(engine.getOtherBatch().getAbrCashAmount()), 17, ' ', true));
                        jsonData.put("AbrAuthCompCount", FieldPadder.pad(Integer.toString(engine.getOtherBatch().getAbrAuthCompCount()), 3, ' ', true));
                        jsonData.put("AbrAuthCompAmount", FieldPadder.pad(AmountFormatter.formatAmount(engine.getOtherBatch().getAbrAuthCompAmount()), 17, ' ', true));
                        jsonData.put("AbrAuthSettleCount", FieldPadder.pad(Integer.toString(engine.getOtherBatch().getAbrAuthSettleCount()), 3, ' ', true));
                        jsonData.put("AbrAuthSettleAmount", FieldPadder.pad(AmountFormatter.formatAmount(engine.getOtherBatch().getAbrAuthSettleAmount()), 17, ' ', true));
                        jsonData.put("AbrOfflineCount", FieldPadder.pad(Integer.toString(engine.getOtherBatch().getAbrOfflineCount()), 3, ' ', true));
                        jsonData.put("AbrOfflineAmount", FieldPadder.pad(AmountFormatter.formatAmount(engine.getOtherBatch().getAbrOfflineAmount()), 17, ' ', true));
                        jsonData.put("AbrRefundCount", FieldPadder.pad(Integer.toString(engine.getOtherBatch().getAbrRefundCount()), 3, ' ', true));
                        jsonData.put("AbrRefundAmount", FieldPadder.pad(AmountFormatter.formatAmount(engine.getOtherBatch().getAbrRefundAmount()), 17, ' ', true));
                        jsonData.put("AbrLoadCount", FieldPadder.pad(Integer.toString(engine.getOtherBatch().getAbrLoadCount()), 3, ' ', true));
                        jsonData.put("AbrLoadAmount", FieldPadder.pad(AmountFormatter.formatAmount(engine.getOtherBatch().getAbrLoadAmount()), 17, ' ', true));
                        break;
                    default:
                        jsonData.put("BatchNum", engine.trans.getBatchNo());
                        jsonData.put("IssuerName", engine.trans.getIssuerName());
                        jsonData.put("AcquirerName", engine.trans.getAcquirerName());
                        jsonData.put("CardNum", engine.trans.getCardNum());
                        jsonData.put("EnterMode", engine.trans.getEntryMode());
                        jsonData.put("TransType", Integer.toString(engine.trans.getTransType()));
                        jsonData.put("Expiry", engine.trans.getExpiry());
                        jsonData.put("CertNum", FieldPadder.padNumber(Integer.toString(engine.trans.getTraceNo()), 6));
                        jsonData.put("AuthCode", engine.trans.getAuthCode());
                        jsonData.put("ReferCode", engine.trans.getReferenceNo());
                        // TransAmount is returned only when positive, padded to 12 characters.
                        if (engine.trans.getTransAmount() > 0) {
    						jsonData.put("TransAmount", FieldPadder.padNumber(Integer.toString(engine.trans.getTransAmount()), 12));
    					}
                        jsonData.put("FeeAmount", engine.trans.getFeeAmount());

                        if(engine.trans.getTransType() == 17){
                            jsonData.put("Installment", engine.trans.getInstallmentCount());
                            jsonData.put("FirstTermAmount", engine.trans.getFirstTermAmount());
                            jsonData.put("FeePayType", engine.trans.getFeePayType());
                            if(engine.trans.getFeePayType() == 0){
                                jsonData.put("Fee", engine.trans.getFee());
                            }else{
                                jsonData.put("FirstTermFee", engine.trans.getFirstTermFee());
                                jsonData.put("PerTermFee", engine.trans.getPerTermFee());
                            }
                        }else if(engine.trans.getTransType() == 24){
                            jsonData.put("MobileNumber", engine.trans.getMobileNumber());
                        }else if(engine.trans.getTransType() == 20){
                            jsonData.put("GoodsCode", engine.trans.getGoodsCode());
                            jsonData.put("Bonus", engine.trans.getBonus());
                            jsonData.put("BonusBalance", engine.trans.getBalanceAmount());
                            jsonData.put("SelfPayAmount", engine.trans.getSelfPayAmount());
                        }else if(engine.trans.getTransType() == 13 ||
                        		engine.trans.getTransType() == 14 ||
                        		engine.trans.getTransType() == 8 ||
                        		engine.trans.getTransType() == 25||
                        		engine.trans.getTransType() == 21 ||
                        		engine.trans.getTransType() == 27 ||
                        		engine.trans.getTransType() == 32||
                        		engine.trans.getTransType() == 18){
                        	jsonData.put("OldTrace", FieldPadder.padNumber(Integer.toString(engine.trans.getOldTraceNo()), 6));
                        	if(engine.trans.getTransType() == 8){
                        		jsonData.put("OldAuthCode", engine.trans.getOldAuthCode());
                        	}
                        }else if(engine.trans.getTransType() == 3 || engine.trans.getTransType() == 23 || engine.trans.getTransType() == 28){
                            jsonData.put("OldRRN", engine.trans.getOldReferenceNo());
                            jsonData.put("OldTransDate", engine.trans.getOldTransDate());
                        }
                        else if(engine.trans.getTransType() == 36){
                            jsonData.put("OldTransDate", engine.trans.getOldTransDate());
                            jsonData.put("OldTID", engine.trans.getOldTerminalId());
                            jsonData.put("OldBatch", FieldPadder.padNumber(Integer.toString(engine.trans.getOldBatchNo()), 6));
                            jsonData.put("OldTrace", FieldPadder.padNumber(Integer.toString(engine.trans.getOldTraceNo()), 6));
                        } else if(engine.trans.getTransType() == 7 || engine.trans.getTransType() == 5){
                        	jsonData.put("OldAuthCode", engine.trans.getOldAuthCode());
                        }
						// 电子现金
                        if((engine.trans.getEntryMode() == 5
                                || engine.trans.getEntryMode() == -104
                                || engine.trans.getEntryMode() == 7)
                                && (engine.trans.getTransType() == 1
                                || engine.trans.getTransType() == 17
                                || engine.trans.getTransType() == 20
                                || engine.trans.getTransType() == 4
                                || engine.trans.getTransType() == 35)){
                            // Chip data is added only when entry mode is 5, -104 or 7 and the
                            // record type is 1, 17, 20, 4 or 35. The balance is left out when
                            // negative.
                            if(engine.trans.getEcBalance() >= 0){
                                jsonData.put("ECBalanc", engine.trans.getEcBalance());
                            }
                            jsonData.put("CSN", FieldPadder.padNumber(Byte.toString(engine.trans.getCardSequenceNo()), 2));
                            jsonData.put("UNPRNUM", engine.trans.getUnpredictableNumber());
                            // Cryptogram kind 0 sends ARQC; any other kind sends TC.
                            if(engine.trans.getCryptogramKind() == 0)
                            	jsonData.put("ARQC", engine.trans.getArqc());
                            else
                            	jsonData.put("TC", engine.trans.getTc());
                            jsonData.put("TVR", engine.trans.getTvr());
                            jsonData.put("AID", engine.trans.getAid());
                            jsonData.put("TSI", engine.trans.getTsi());

                            jsonData.put("ATC", engine.trans.getAtc());
                            jsonData.put("APPLAB", engine.trans.getAppLabel());
                            jsonData.put("APPNAME", engine.trans.getAppName());
                            jsonData.put("AIP", engine.trans.getAip());
                            jsonData.put("IAD", engine.trans.getIad());
                            jsonData.put("TermCap", paramStore.getString(13));
                            if (!TextUtils.isEmpty(engine.trans.getProductIdentity())) {
                                jsonData.put("ProductIdentity", engine.trans.getProductIdentity());
                            }
                        }
                        // Host texts are added only when non-empty.
                        if (engine.trans.getHostText1().length() > 0) {
                            jsonData.put("HostText1", engine.trans.getHostText1());
                        }
                        if (engine.trans.getHostText2().length() > 0) {
                            jsonData.put("HostText2", engine.trans.getHostText2());
                        }
                        if (engine.trans.getHostText3().length() > 0) {
                            jsonData.put("HostText3", engine.trans.getHostText3());
                        }
						if (!TextUtils.isEmpty(engine.trans.getOrderNumber())) {
							jsonData.put("OrderNumber", engine.trans.getOrderNumber());
						}
                        // Tests the engine's type, so only transactions started as type 152 or 147
                        // are flagged as reprints.
                        if (engine.getTransType() == 152 || engine.getTransType() == 147) {
                            jsonData.put("ReprintReceipt", "重打印凭证/DUPLICATED");
                        }
                        if(engine.getTransType() == 83)
                            jsonData.put("AuthType", engine.trans.getAuthType());
                        break;
                }
            }
        }catch(JSONException e){
            // A JSON error is only logged, so the reply can lack later fields, and responseSent
            // stays true.
            e.printStackTrace();
        }
    }

    /**
     * Merges handleRequest's code into jsonData and returns the serialized reply. An existing
     * RespCode is kept when respCode is "00" or equals it; otherwise respCode overwrites it. For
     * example, a refund with a wrong AdminPass returns "108" before any RespCode exists, so 108
     * and its description are written. A sale that ran returns "00" and keeps the code
     * appendRespInfo wrote.
     */
    static String buildResponse(String respCode){
        String resultData = null;
        // Null when the request text did not parse, since handleRequest assigns it only after a
        // successful parse.
        if (jsonData == null) {
            jsonData = new JSONObject();
        }
        try {
            if (!jsonData.has("RespCode") || !("00".equals(respCode)||jsonData.optString("RespCode").equals(respCode))) {
                String desc = ErrorResponse.getResponseDesc(respCode);
                // Reference comparison: when the lookup hands back the same string, the code is
                // replaced by FF and that string stays as RespDesc.
                if(desc == respCode)
                    respCode = "FF";
                jsonData.put("RespCode", respCode);
                jsonData.put("RespDesc", desc);
            }

            resultData = jsonData.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared so the next request starts with no leftover fields.
        jsonData = null;
        Log.d(TAG, "aidl response: " + resultData);
        return resultData;
    }

}
