package com.brarovik.hspos.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.util.FieldPadder;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.bank.DefaultBytes;
import com.brarovik.hspos.bank.PosApplication;

/**
 * 封装交易SDK供外部调用
 */
public class HuashiApi implements DefaultBytes {
	private final String TAG = this.getClass().getSimpleName();
	private static HuashiApi _api = null;
	private static TradeListener tradeListener = null;
	private static TransInfo transInfo;
	public static SettleInfo settleInfo;
	private static int curActionId = -1;

	private static boolean busy = false;
	private static boolean waitProgress = false;

	public static HuashiApi getInstance() {
		if (_api == null) {
			_api = new HuashiApi();
		}
		return _api;
	}

	public static void init() {
		busy = false;
		waitProgress = false;
		appState.resetState();
	}

	/**
	 * Called by the business flow whenever it needs input for a step. Values the caller already
	 * put into transInfo are used directly and the step advances without asking the listener.
	 * Anything missing or malformed falls through to onProgress, and waitProgress makes the next
	 * call of the same command resume through processNext.
	 */
	public static void progress(int actionid) {
		Log.d("API", "onProgress " + actionid);
		waitProgress = true;
		curActionId = actionid;
		Object cobj;
		if (currCommand == EnumCommand.Settle) {
			cobj = settleInfo;
		} else {
			cobj = transInfo;
		}
		switch (actionid) {
		// 卡号
		case 2:
			// This case is inverted compared with the others. The listener is notified only when a
			// PAN is present, skipping is off, and the entry mode is neither 0 nor 1. Every other
			// combination advances silently.
			if (!appState.skipPanProgress
					&& appState.trans.getEntryMode() != 1
					&& appState.trans.getEntryMode() != 0
					&& !TextUtils.isEmpty(appState.trans.getPan())) {
				transInfo.setPan(appState.trans.getPan());
				break;
			}
			Controller.business.nextStep();
			return;
		// 收银员代码
		case 4: {
			String id = transInfo.getAuthCode();
			// For InitKey, a code stored in terminal param 19 takes priority. It is consumed once
			// and then cleared. Other commands, or an empty param 19, use the caller's authCode
			// instead.
			if (TextUtils.isEmpty(appState.terminalParams.getString(19))
					|| currCommand != EnumCommand.InitKey) {
				if (!TextUtils.isEmpty(id)) {
					if (currCommand == EnumCommand.InitKey) {
						appState.trans.setOperatorCode(id);
					}else{
						// Outside InitKey the operator code is padded to 6 characters.
						appState.trans.setOperatorCode(FieldPadder.pad(id, 6));
					}
					
					Controller.business.nextStep();
					return;
				}
				break;
			}
			appState.trans.setOperatorCode(appState.terminalParams
					.getString(19));
			appState.terminalParams.setString(19, "");
		}
			Controller.business.nextStep();
			return;
		// 原交易批次号
		case 6:
			if (transInfo.getOldBatch() > 0) {
				appState.trans.setOldBatch(transInfo.getOldBatch());
				Controller.business.nextStep();
				return;
			}
			break;
		// 原交易票号
		case 9: {
			if (transInfo.getOldTrace() > 0) {
				appState.trans.setOldTrace(transInfo.getOldTrace());
				Controller.business.nextStep();
				return;
			}
			break;
		}
		// 交易金额
		case 11:
			if (transInfo.getTransAmount() > 0) {
				appState.trans.setTransAmount(transInfo.getTransAmount());
				Controller.business.nextStep();
				return;
			}
			break;
		// 查找原交易
		case 15: {
			// A missing original record ends the transaction with TransNotFound. A found one is
			// still reported to the listener, because the switch breaks instead of advancing.
			if (!appState.transDao.findTrans(appState.trans.getSearchTrace(), (byte) 1,
					(byte) -1, appState.trans)){
				error(EnumTransErrCode.TransNotFound.getCode());
				return ;
			}
			appState.buildTransInfo();
		}
			break;
		// 卡有效期
		case 5: {
			String str = transInfo.getExpiryDate();
			if (!TextUtils.isEmpty(str)) {
				// Only a 4-character expiry date is taken. Any other length is asked for again
				// through the listener.
				if (str.length() == 4) {
					appState.trans.setExpiryDate(transInfo.getExpiryDate());
					Controller.business.nextStep();
					return;
				}
			}
			break;
		}
		// 原交易RRN
		case 8: {
			String oldRRN = transInfo.getOldRRN();
			if (!TextUtils.isEmpty(oldRRN)) {
				// The RRN must be exactly 12 characters to be accepted without asking.
				if (oldRRN.length() == 12) {
					appState.trans.setOldRrn(oldRRN);
					Controller.business.nextStep();
					return;
				}
			}
			break;
		}
		// 原交易日期
		case 10:{
			String oldDate = transInfo.getOldTransDate();
			if (!TextUtils.isEmpty(oldDate)) {
				// The old transaction date must be exactly 4 characters.
				if (oldDate.length() == 4) {
					appState.trans.setOldTransDate(oldDate);
					Controller.business.nextStep();
					return;
				}
			}
			break;
		}
		
		default:
			break;
		}
		tradeListener.onProgress(currCommand, actionid,
				EnumProgressCode.getMessage(actionid), cobj);
	}

	public static void error(EnumCommand comm, int code) {
		// init() clears busy before the callback runs. A listener that starts a new command from
		// inside onTransFailed is therefore not rejected as Busy.
		init();
		tradeListener
				.onTransFailed(comm, code, EnumTransErrCode.getMessage(code));
	}

	public static void error(int code) {
		Log.d("API", "onError " + code);
		init();
		// currCommand is not reset by init(), so it still names the command that failed.
		tradeListener.onTransFailed(currCommand, code,
				EnumTransErrCode.getMessage(code));
	}

	public static void transFinish(EnumCommand comm, Object info) {
		init();
		tradeListener.onTransSucceed(comm, info);
	}

	/**
	 * Completion path for the running command. Settle reports settleInfo; every other command
	 * rebuilds transInfo from the current trans record.
	 */
	public static void transFinish() {
		Log.d("API", "transFinish");
		Object obj;
		if (currCommand == EnumCommand.Settle) {
			obj = settleInfo;
			Log.d("API","内卡消费   "+settleInfo.getCupSaleCount()+", "+settleInfo.getCupSaleAmount());
		} else {
			transInfo = appState.buildTransInfo();
			obj = transInfo;
			// 卡号只记录后四位
			String pan = transInfo.getPan();
			// Only the last four PAN digits reach the log. A PAN of 4 characters or fewer is fully
			// masked.
			Log.d("API", "pan:" + (pan == null || pan.length() <= 4 ? "****"
					: "****" + pan.substring(pan.length() - 4)));
			Log.d("API", "transAmount:" + transInfo.getTransAmount());
			Log.d("API", "transDate:" + transInfo.getTransDate());
			Log.d("API", "transTime:" + transInfo.getTransTime());
		}
		// init() runs before the callback so the listener can start another command at once.
		init();
		tradeListener.onTransSucceed(currCommand, obj);
	}

	public synchronized void setContext(Context context,String apiinfo) {
		Log.d(TAG, "setContext");
		// A null context is ignored and the existing appState is kept.
		if (context != null) {
			mContext = context;
			appState = new PosApplication(mContext,apiinfo);
		}
	}

	public synchronized void setTradeListener(TradeListener listener) {
		tradeListener = listener;
	}

	/******************** 交易配置 **************************/

	public synchronized void getParam() {
		Log.d(TAG, "getParam");
		ParamInfo paramInfo = new ParamInfo();

		paramInfo.setMid(appState.terminalParams.getString(1));
		paramInfo.setTid(appState.terminalParams.getString(2));
		paramInfo.setMerchantName(appState.terminalParams
				.getString(0));
		paramInfo
				.setCardInVoidSale(appState.terminalParams
						.getBoolean(24) ? 1
						: 0);
		paramInfo.setPinInVoidSale(appState.terminalParams
				.getBoolean(32) ? 1
				: 0);
		paramInfo.setKeyIndex(appState.terminalParams
				.getInt(14));
		paramInfo.setServerIP(appState.terminalParams.getString(3));
		paramInfo.setServerPort(appState.terminalParams
				.getInt(18));
		paramInfo.setTpdu(appState.terminalParams.getString(5));
		paramInfo.setCommTimeout(appState.terminalParams
				.getInt(13));
		paramInfo.setSignOn(appState.terminalParams.getBoolean(0));
		paramInfo.setTermCap(appState.terminalParams.getString(13));// 终端性能
		transFinish(EnumCommand.GetParam, paramInfo);
	}

	/**
	 * An empty string or an out-of-range number means "leave unchanged". Each field is stored as
	 * soon as it is checked, so fields written before a MID/TID error stay written.
	 */
	public synchronized void setParam(ParamInfo paramInfo) {
		Log.d(TAG, "setParam");
		String mid = paramInfo.getMid();
		if (!TextUtils.isEmpty(mid)) {
			if (!mid.equals(appState.terminalParams.getString(1))) {
				// MID and TID may only change while the current batch holds no transactions.
				if (appState.getCurrentBatch().getTransCount() <= 0) {
					appState.terminalParams.setString(1, mid);
				} else {
					error(EnumCommand.SetParam,
							EnumTransErrCode.CannotChangeMID.getCode());
					return;
				}
			}
		}

		String tid = paramInfo.getTid();
		if (!TextUtils.isEmpty(tid)) {
			if (!tid.equals(appState.terminalParams.getString(2))) {
				if (appState.getCurrentBatch().getTransCount() <= 0) {
					appState.terminalParams.setString(2, tid);
				} else {
					error(EnumCommand.SetParam,
							EnumTransErrCode.CannotChangeTID.getCode());
					return;
				}
			}
		}

		String merName = paramInfo.getMerchantName();
		if (!TextUtils.isEmpty(merName)) {
			if (!merName.equals(appState.terminalParams
					.getString(0))) {
				appState.terminalParams.setString(0, merName);
			}
		}

		String serverIP = paramInfo.getServerIP();
		if (!TextUtils.isEmpty(serverIP)) {
			if (!serverIP.equals(appState.terminalParams
					.getString(3))) {
				appState.terminalParams.setString(3, serverIP);
			}
		}

		String tpdu = paramInfo.getTpdu();
		if (!TextUtils.isEmpty(tpdu)) {
			if (!tpdu.equals(appState.terminalParams
					.getString(5))) {
				appState.terminalParams.setString(5, tpdu);
			}
		}

		int keyIndex = paramInfo.getKeyIndex();
		// 0 is a valid key index, while port and timeout must be positive.
		if (keyIndex >= 0) {
			if (keyIndex != appState.terminalParams
					.getInt(14)) {
				appState.terminalParams.setInt(14, keyIndex);
			}
		}

		int serverPort = paramInfo.getServerPort();
		if (serverPort > 0) {
			if (serverPort != appState.terminalParams
					.getInt(18)) {
				appState.terminalParams.setInt(18, serverPort);
			}
		}

		int commTimeout = paramInfo.getCommTimeout();
		if (commTimeout > 0) {
			if (commTimeout != appState.terminalParams
					.getInt(13)) {
				appState.terminalParams.setInt(13, commTimeout);
			}
		}

		int cardInVoidSale = paramInfo.getCardInVoidSale();
		// A negative value leaves the flag unchanged, 1 sets it, and any other non-negative value
		// clears it.
		if (cardInVoidSale >= 0) {
			appState.terminalParams.setBoolean(24,
					cardInVoidSale == 1);
		}

		int pinInVoidSale = paramInfo.getPinInVoidSale();
		if (pinInVoidSale >= 0) {
			appState.terminalParams.setBoolean(32,
					pinInVoidSale == 1);
		}
		
		transFinish(EnumCommand.SetParam, null);
	}

	/********************* 交易操作 ***********************/
	
	private void processNext() {
		waitProgress = false;
		switch (curActionId) {
		// These actions are handed back to the business flow rather than read from transInfo.
		case 12:
		case 7:
		case 13:{
			Log.d(TAG, "processNext, Controller.business.directAction("+curActionId+")");
			Controller.business.directAction(curActionId, true);
			return;
		}
		case 11: {
			int iAmount = transInfo.getTransAmount();
			// Amounts below 1 are treated as not supplied.
			if (iAmount < 1) {
				progress(curActionId);
				return;
			}
			appState.trans.setTransAmount(iAmount);
		}
			break;
		case 5: {
			String str = transInfo.getExpiryDate();
			if (TextUtils.isEmpty(str) || str.length() != 4) {
				progress(curActionId);
				return;
			}
			appState.trans.setExpiryDate(transInfo.getExpiryDate());
		}
			break;
		// The found record becomes the base of a new transaction: type, state, card data, remark
		// and status are reset.
		case 15:
			appState.trans.setTransType(appState.getTransType());
			appState.trans.setCurrentState(appState.trans.getInitialState());
			appState.trans.setCardData((byte[]) null);
			appState.trans.setRemark("");
			appState.trans.setStatusFlag((byte) -1);
			// 重取批次号、票号、日期
			if (appState.getTransType() != 16
					|| appState.trans.getReprintMode() != 0) {
				appState.trans.setOldBatch(appState.getCurrentBatch().getBatchNo());
				appState.trans.setOldTrace(appState.trans.getTrace());
				appState.trans.setOldTransDate(appState.trans.getTransDate());
			}
			appState.trans.setConditionCode((byte) 1);
			appState.trans.setCaptureCode((byte) 32);
			break;
		case 9: {
			int iOldTrace = transInfo.getOldTrace();
			if (iOldTrace < 1) {
				progress(curActionId);
				return;
			}
			appState.trans.setOldTrace(iOldTrace);
			break;
		}
		case 6:
			int batch = transInfo.getOldBatch();
			if (batch < 1) {
				progress(curActionId);
				return;
			}
			appState.trans.setOldBatch(batch);
			break;
		case 4: {
			String id = transInfo.getAuthCode();
			if (TextUtils.isEmpty(id)) {
				progress(curActionId);
				return;
			}
			if (currCommand == EnumCommand.InitKey) {
				appState.trans.setOperatorCode(id);
			}else{
				appState.trans.setOperatorCode(FieldPadder.pad(id, 6));
			}
		}
			break;
		case 10: {
			String oldDate = transInfo.getOldTransDate();
			if (TextUtils.isEmpty(oldDate) || oldDate.length() != 4) {
				progress(curActionId);
				return;
			}
			appState.trans.setOldTransDate(oldDate);
			break;
		}
		case 8: {
			String oldRRN = transInfo.getOldRRN();
			if (TextUtils.isEmpty(oldRRN) || oldRRN.length() != 12) {
				progress(curActionId);
				return;
			}
			appState.trans.setOldRrn(oldRRN);
			break;
		}
		default:
			break;
		}
		Controller.business.nextStep();
	}

	public synchronized void initKey(TransInfo info) {
		Log.d(TAG, "initKey");
		// 判断是否已经开启交易
		if (busy && !waitProgress) {
			error(EnumCommand.InitKey, EnumTransErrCode.Busy.getCode());
			return;
		}else if(waitProgress && currCommand != EnumCommand.InitKey){
			error(EnumCommand.InitKey, EnumTransErrCode.ParaError.getCode());
			return;
		}

		busy = true;
		currCommand = EnumCommand.InitKey;
		// transInfo is replaced on resume as well, so the caller must pass the object carrying the
		// requested value.
		transInfo = info;

		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(75);
		}
	}

	
	
	public synchronized void login() {
		Log.d(TAG, "login");
		// 判断是否已经开启交易
		if (busy && !waitProgress) {
			error(EnumCommand.Login, EnumTransErrCode.Busy.getCode());
			return;
		}else if(waitProgress && currCommand != EnumCommand.Login){
			error(EnumCommand.Login, EnumTransErrCode.ParaError.getCode());
			return;
		}

		
		busy = true;
		currCommand = EnumCommand.Login;

		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(11);
		}
	}

	public synchronized void balance(TransInfo info) {
		Log.d(TAG, "balance");
		// 判断是否已经开启交易
		if (busy && !waitProgress) {
			error(EnumCommand.Balance, EnumTransErrCode.Busy.getCode());
			return;
		}else if(waitProgress && currCommand != EnumCommand.Balance){
			error(EnumCommand.Balance, EnumTransErrCode.ParaError.getCode());
			return;
		}

		busy = true;
		currCommand = EnumCommand.Balance;
		transInfo = info;

		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(0);
		}
	}

	public synchronized void sale(TransInfo info) {
		Log.d(TAG, "sale");
		// 判断是否已经开启交易
		if (busy && !waitProgress) {
			error(EnumCommand.Sale, EnumTransErrCode.Busy.getCode());
			return;
		}else if(waitProgress && currCommand != EnumCommand.Sale){
			error(EnumCommand.Sale, EnumTransErrCode.ParaError.getCode());
			return;
		}

		busy = true;
		currCommand = EnumCommand.Sale;
		transInfo = info;

		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(1);
		}
	}

	public synchronized void upcashSale(TransInfo info) {
		Log.d(TAG, "upcashSale");
		// 判断是否已经开启交易
		if (busy && !waitProgress) {
			error(EnumCommand.UpcashSale, EnumTransErrCode.Busy.getCode());
			return;
		}else if(waitProgress && currCommand != EnumCommand.UpcashSale){
			error(EnumCommand.UpcashSale, EnumTransErrCode.ParaError.getCode());
			return;
		}

		busy = true;
		currCommand = EnumCommand.UpcashSale;
		transInfo = info;

		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(35);
		}
	}

	public synchronized void voidSale(TransInfo info) {
		Log.d(TAG, "voidSale");
		// 判断是否已经开启交易
		if (busy && !waitProgress) {
			error(EnumCommand.VoidSale, EnumTransErrCode.Busy.getCode());
			return;
		}else if(waitProgress && currCommand != EnumCommand.VoidSale){
			error(EnumCommand.VoidSale, EnumTransErrCode.ParaError.getCode());
			return;
		}

		busy = true;
		currCommand = EnumCommand.VoidSale;
		transInfo = info;

		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(13);
		}
	}

	public synchronized void refund(TransInfo info) {
		Log.d(TAG, "refund");
		// 判断是否已经开启交易
		if (busy && !waitProgress) {
			error(EnumCommand.Refund, EnumTransErrCode.Busy.getCode());
			return;
		}else if(waitProgress && currCommand != EnumCommand.Refund){
			error(EnumCommand.Refund, EnumTransErrCode.ParaError.getCode());
			return;
		}

		busy = true;
		currCommand = EnumCommand.Refund;
		transInfo = info;

		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(3);
		}
	}

	public synchronized void settle() {
		Log.d(TAG, "settle");
		// 判断是否已经开启交易
		if (busy && !waitProgress) {
			error(EnumCommand.Settle, EnumTransErrCode.Busy.getCode());
			return;
		}else if(waitProgress && currCommand != EnumCommand.Settle){
			error(EnumCommand.Settle, EnumTransErrCode.ParaError.getCode());
			return;
		}

		busy = true;
		currCommand = EnumCommand.Settle;

		// settleInfo is rebuilt on every call, including a resume.
		settleInfo = appState.buildSettleInfo();

		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(59);
		}
	}
	

	public synchronized void downloadAID() {
		Log.d(TAG, "downloadAID");
		// 判断是否已经开启交易
		if (busy && !waitProgress) {
			error(EnumCommand.DownloadAID, EnumTransErrCode.Busy.getCode());
			return;
		}else if(waitProgress && currCommand != EnumCommand.DownloadAID){
			error(EnumCommand.DownloadAID, EnumTransErrCode.ParaError.getCode());
			return;
		}

		busy = true;
		currCommand = EnumCommand.DownloadAID;

		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(73);
		}
	}

	public synchronized void downloadCAPK() {
		Log.d(TAG, "downloadCAPK");
		// 判断是否已经开启交易
		if (busy && !waitProgress) {
			error(EnumCommand.DownloadCAPK, EnumTransErrCode.Busy.getCode());
			return;
		}else if(waitProgress && currCommand != EnumCommand.DownloadCAPK){
			error(EnumCommand.DownloadCAPK, EnumTransErrCode.ParaError.getCode());
			return;
		}

		busy = true;
		currCommand = EnumCommand.DownloadCAPK;

		if (waitProgress) {
			processNext();
		} else {
			Controller.startBusiness(72);
		}
	}

	/*********** 查询操作 **********/

	public synchronized void queryLastTrans(TransInfo info) {
		Log.d(TAG, "queryLastTrans");
		// 判断是否已经开启交易
		if (busy) {
			error(EnumCommand.QueryLastTrans, EnumTransErrCode.Busy.getCode());
			return;
		}
		// A positive oldTrace is required here even though the lookup below passes -1 instead of
		// it.
		if (info.getOldTrace() <= 0) {
			error(EnumCommand.QueryLastTrans,
					EnumTransErrCode.ParaError.getCode());
			return;
		}
		if (appState.getCurrentBatch().getTransCount() == 0) {
			error(EnumCommand.QueryLastTrans,
					EnumTransErrCode.NoTransInTerminal.getCode());
			return;
		}
		busy = true;
		transInfo = info;
		currCommand = EnumCommand.QueryLastTrans;
		// The transDao call fills appState.trans with the found record before transFinish builds
		// transInfo from it.
		if (appState.transDao.findTrans(-1, (byte) -1, (byte) -1,
				appState.trans)) {
			transFinish();
		} else {
			error(EnumCommand.QueryLastTrans,
					EnumTransErrCode.NoTransInTerminal.getCode());
		}
	}

	public synchronized void queryAnyTrans(TransInfo info) {
		Log.d(TAG, "queryAnyTrans");
		// 判断是否已经开启交易
		if (busy) {
			error(EnumCommand.QueryAnyTrans, EnumTransErrCode.Busy.getCode());
			return;
		}
		if (info.getOldTrace() <= 0) {
			error(EnumCommand.QueryAnyTrans,
					EnumTransErrCode.ParaError.getCode());
			return;
		}
		if (appState.getCurrentBatch().getTransCount() == 0) {
			error(EnumCommand.QueryAnyTrans,
					EnumTransErrCode.NoTransInTerminal.getCode());
			return;
		}
		busy = true;
		transInfo = info;
		currCommand = EnumCommand.QueryAnyTrans;
		if (appState.transDao.findTrans(transInfo.getOldTrace(),
				(byte) -1, (byte) -1, appState.trans)) {
			transFinish();
		} else {
			error(EnumCommand.QueryAnyTrans,
					EnumTransErrCode.NoTransInTerminal.getCode());
		}
	}

	public static EnumCommand currCommand;
	public static PosApplication appState;
	protected Context mContext = null;

	/**
	 * Default PIN entry settings: a 60 timeout, and 0 to 6 digits.
	 */
	public int pinTimeout = 60;
	public int pinMin = 0;
	public int pinMax = 6;

	/**
	 * 结束事务
	 */
	public synchronized void endTrans() {
		Log.d(TAG, "endTrans");
		// busy is left set here; it is only cleared when init() runs.
		busy = true;
		currCommand = EnumCommand.EndTrans;
		appState.setTransState(0);
		Controller.business.terminate();
	}
}
