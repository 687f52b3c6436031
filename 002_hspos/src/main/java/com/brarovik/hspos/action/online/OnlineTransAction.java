/*
 * Runs the host exchange for the current transaction as a state machine kept in appState's process
 * state. Stored script results go first (state 1), then a pending reversal (state 2), then the
 * transaction itself (state 3), then offline records (state 4) and signatures (state 5); a
 * settlement (code 59) adds a stepped batch upload (state 6). onCreate picks the starting state.
 * Each host callback updates the stored records and either picks the next record or calls
 * nextStep, and suspendForRequest sends the next request and returns 4. A result of 5 carries an
 * error code set in appState, and statusMessage and countdown feed the progress screen redrawn by
 * clockTick.
 */
package com.brarovik.hspos.action.online;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.util.AmountFormatter;
import com.brarovik.util.HexUtils;
import com.brarovik.util.FieldPadder;
import com.brarovik.util.NumberUtils;
import com.brarovik.hspos.action.emv.PromptAction;
import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.hspos.api.HuashiApi;
import com.brarovik.hspos.store.BatchSync;
import com.brarovik.hspos.store.ReversalStore;
import com.brarovik.hspos.store.TransStore;
import com.brarovik.hspos.db.Trans;
import com.brarovik.hspos.ui.fragment.FragmentArgs;
import com.brarovik.hspos.service.EMVFunction;

public class OnlineTransAction extends PromptAction {

	private static final String logTag = OnlineTransAction.class.getSimpleName();

	/**
	 * First prompt line; each host phase replaces it through showMessage, and clockTick redraws
	 * it.
	 */
	private String statusMessage = "";
	/**
	 * Second prompt line; it holds the remove-card text only for entry modes 7 and -106.
	 */
	private String cardHint = "";
	/**
	 * Set by onCancel only in state 4. States 4 and 5 check it after each response, and when it is
	 * set they stop sending further records.
	 */
	private boolean cancelRequested = false;
	/**
	 * Id and upload retry count of each record packed by fillPackedItem, indexed by its position
	 * in batchRecords. Step 5 of the batch upload reads the ids to update every packed record
	 * after one response.
	 */
	private int[][] pendingItems = new int[8][2];
	/**
	 * Position and total of the offline upload, shown as "index / total" by clockTick in state 4;
	 * the pass starts at 1 and each moveNext attempt adds one.
	 */
	private int currentIndex = 0;
	private int totalCount = 0;
	/**
	 * Seconds shown on the progress screen, taken from termCfg int 13; showMessage resets it at
	 * each phase and each tick lowers it until it reaches 0.
	 */
	private int countdown = termCfg.getInt(13);

	@Override
	public void onCreate() {
		super.onCreate(false);
		appState.trans.setCommStatus((byte) 0);
		cancelRequested = false;
		statusMessage = "正在 连接主机...";
		appState.screen.flash(2);
		cardHint = "";
		if (appState.trans.getEntryMode() == 7 || appState.trans.getEntryMode() == -106) {
			cardHint = "请移卡";
		}
		// For codes 11 and 85 in save mode 2, the progress screen is not shown.
		if (!((appState.getTransCode() == 11 || appState.getTransCode() == 85) && appState.saveMode == 2)) {
			sendPrompt(logTag, new String[] { statusMessage, cardHint });
		}
		// The first matching branch sets the starting state: 0 when termCfg int 4 is positive, 3
		// for codes 11, 45 and 75, 4 for code 55, and 6 for code 59 with a batch step already set;
		// any other case uploads script results first.
		if (termCfg.getInt(4) > 0) {
			appState.setProcessState((byte) 0);
		} else if (appState.getTransCode() == 11 || appState.getTransCode() == 45 || appState.getTransCode() == 75) {
			appState.setProcessState((byte) 3);
		} else if (appState.getTransCode() == 55) {
			termCfg.setFlag(2, false);
			appState.setProcessState((byte) 4);
			// With no offline record to send, nextStep moves on from state 4 without any request.
			if (!hasUnuploadedTrans()) {
				business.onActionResult(nextStep());
				return;
			}
		} else if (appState.getTransCode() == 59 && termCfg.getInt(0) > 0) {
			appState.setProcessState((byte) 6);
			// nextStep sets step 18 once the settlement is saved, so a step above 17 skips the
			// action.
			if (termCfg.getInt(0) > 17) {
				skipAction();
				return;
			} else if (!startBatchUploadStep()) {
				nextBatchUploadStep();
			}
		} else {
			appState.retryCount = 0;
			appState.saveTransType();
			appState.setProcessState((byte) 1);
			// Script results go out under code 57; saveTransType keeps the original type before
			// the code changes.
			appState.setTransCode(57);
			if (!loadFirstScriptResult()) {
				business.onActionResult(nextStep());
				return;
			}
			setTransType("正在 上送脚本结果");
		}
		// Each branch that does not return ends here and sends its first request.
		suspendForRequest();
	}

	@Override
	public void clockTick() {
		if (countdown > 0) {
			// "%3$d" picks only the countdown argument; in state 4 the first two arguments show
			// the progress. Example: index 2, total 5 and countdown 30 show "2 / 5 [30 s]", and
			// the next tick shows 29.
			String format = "[%3$d s]";
			if (appState.getProcessState() == 4) {
				format = "%d / %d [%3$d s]";
			}
			onFlush(FragmentArgs.lineBundle(logTag, getTitle(), getTransType(), statusMessage, String.format(format, currentIndex,
					totalCount, countdown--)));
		}
	}

	@Override
	public int onCancel() {
		if (appState.getProcessState() == 4) {
			cancelRequested = true;
		}
		return super.onCancel();
	}

	/**
	 * Resets the countdown and replaces the first prompt line with the given phase text; the
	 * connect and read callbacks use it and return 0.
	 */
	public int showMessage(String message) {
		countdown = termCfg.getInt(13);
		setUiPrompt(logTag, new String[] { this.statusMessage = message, cardHint });
		return 0;
	}

	@Override
	public int connectHostSuccess() {
		return showMessage("正在 发送数据...");
	}

	@Override
	public int hostConnecting() {
		return showMessage("正在 连接主机...");
	}

	@Override
	public int hostReading() {
		return showMessage("正在 接收数据...");
	}

	@Override
	public int readHostDataCompleted() {
		// Successful responses to codes 11 and 75 are passed to the controller under their own
		// request numbers, and the call returns 4 instead of running handleReadResult.
		if (appState.isResponseOk()) {
			if (appState.getTransCode() == 11) {
				sendRequestToController(103070);
				return 4;
			}
			if (appState.getTransCode() == 75) {
				sendRequestToController(103092);
				return 4;
			}
		}
		return handleReadResult();
	}

	@Override
	public int connectHostError() {
		appState.communicating = false;
		return finishWithError(EnumTransErrCode.ConnectFailed.getCode());
	}

	/**
	 * Records the error code and returns 5. The exception is an offline upload in a run not
	 * started as 59, or a signature upload: there the error is dropped, state 3 is set and 3 is
	 * returned.
	 */
	private int finishWithError(int errCode) {
		appState.communicating = false;
		if ((appState.getProcessState() == 4 && appState.getStartTransCode() != 59) || appState.getProcessState() == 5) {
			appState.setProcessState((byte) 3);
			appState.finishComm();
			return 3;
		}
		if (appState.getProcessState() != 3)
			appState.finishComm();
		appState.setErrorCode(errCode);
		return 5;
	}

	/**
	 * Ends a cancelled offline upload; a settlement run (code 59) returns 1 instead of 3.
	 */
	private int finishTrans() {
		appState.setProcessState((byte) 3);
		appState.finishComm();
		return appState.getTransCode() == 59 ? 1 : 3;
	}

	private int handleError(int errCode) {
		appState.communicating = false;
		int state;
		// Most states retry while the record's retry count is at most termCfg int 11. Past that
		// limit the record is marked failed (status 2) and the flow moves on.
		switch (appState.getProcessState()) {
		case 0:
			appState.setErrorCode(errCode);
			state = 5;
			break;

		case 1:
			// A script result is resent within the limit; past it, the result is marked status 2
			// and nextStep goes on to the reversal check.
			if (appState.trans.getScriptRetryCount() <= termCfg.readInt(11)) {
				return suspendForRequest();
			}
			appState.scriptDb.updateStatus(appState.trans.getScriptId(), (byte) 2);
			state = nextStep();
			break;

		case 2:
			if (appState.trans.getReversalRetryCount() <= termCfg.readInt(11)) {
				// Before resending, the reversal is saved with reason 6 for an unpack error and -104 for any
				// other error.
				appState.saveReversal(errCode == EnumTransErrCode.Unpack8583Error.getCode() ? (byte) 6 : (byte) -104);
				return suspendForRequest();
			}
			// Past the limit the reversal is dropped and nextStep moves on to the main
			// transaction.
			appState.clearReversal();
			state = nextStep();
			break;

		case 4:
			// Within the limit, the record's retry count is stored and flag 2 is set, so that
			// nextStep restarts the offline query after this pass; past the limit, the record is
			// marked status 2. Either way the cursor then moves to the next record.
			if (appState.trans.getUploadRetryCount() <= termCfg.readInt(11)) {
				termCfg.setFlag(2, true);
				appState.transDb.updateRetryCount(appState.trans.getId(), appState.trans.getUploadRetryCount());
			} else {
				appState.transDb.setUploadStatus(appState.trans.getId(), (byte) 2);
				appState.getBatch().refresh();
			}
			if (cancelRequested) {
				return finishTrans();
			}
			if (hasNextUnuploadedTrans()) {
				return suspendForRequest();
			}
			state = nextStep();
			break;

		case 5:
			// A failed signature upload is marked sign status 2.
			appState.transDb.setSignStatus(appState.trans.getId(), (byte) 2);
			if (cancelRequested) {
				appState.setProcessState((byte) 3);
				appState.finishComm();
				return 3;
			}
			state = nextStep();
			break;

		case 6:
			// Step 17 is resent on every error, with no retry limit here.
			if (termCfg.readInt(0) == 17) {
				return suspendForRequest();
			}
			if (termCfg.readInt(0) == 5) {
				// Step 5 sends several records in one request, so each packed record gets its
				// stored count plus one. Example: limit 3 and stored count 3 give 4, so that
				// record is marked status 2 and counted as processed and done.
				for (int i = 0; i < appState.trans.batchRecords[0]; i++) {
					int retryCount = pendingItems[i][1] + 1;
					if (retryCount <= termCfg.readInt(11)) {
						appState.transDb.updateRetryCount(pendingItems[i][0], (byte) retryCount);
					} else {
						appState.transDb.setBatchStatus(pendingItems[i][0], (byte) 2);
						termCfg.addProcessed(1);
						termCfg.addDone(1);
					}
				}
			} else if (appState.trans.getUploadRetryCount() <= termCfg.readInt(11)) {
				termCfg.setFlag(2, true);
				// Step 15 works on auxDb records; every other step works on transDb.
				if (termCfg.readInt(0) == 15) {
					appState.auxDb.updateRetryCount(appState.trans.getId(), appState.trans.getUploadRetryCount());
				} else {
					appState.transDb.updateRetryCount(appState.trans.getId(), appState.trans.getUploadRetryCount());
				}
			} else {
				if (termCfg.readInt(0) == 15) {
					appState.auxDb.setUploadStatus(appState.trans.getId(), (byte) 2);
				} else {
					appState.transDb.setBatchStatus(appState.trans.getId(), (byte) 2);
				}
				termCfg.addProcessed(1);
				termCfg.addDone(1);
			}
			state = finishUpload();
			break;

		default:
			// In state 3 with flag 32, the transaction gets its date as origin date and is saved as
			// a reversal, reason -104 on a read timeout, 6 otherwise. Only without that flag is code 42 resent
			// as 43.
			if (appState.getProcessState() == 3 && appState.hasFlag(32)) {
				appState.trans.setOriginDate(appState.trans.getDate());
				appState.saveReversal(errCode == EnumTransErrCode.CommReadTimeout.getCode() ? (byte) -104 : (byte) 6);
			} else if (appState.trans.getTransCode() == 42) {
				appState.trans.setTransCode(43);
				return suspendForRequest();
			}
			appState.setErrorCode(errCode);
			state = 5;
			break;
		}
		// An error end closes communication, except in state 3.
		if (state == 5 && appState.getProcessState() != 3) {
			appState.finishComm();
		}
		return state;
	}

	/** False when a reversal (code 85) finds no transaction saved to reverse. */
	private boolean completeOnline() {
		// Moves to state 3 and restores the transaction's name as the title, whether the main
		// transaction is sent next or the run ends.
		appState.setProcessState((byte) 3);
		appState.finishComm();
		setTransType(appState.getTransName());
		statusMessage = "正在 连接主机...";
		int transCode = appState.getTransCode();
		// For code 85, the last transaction saved becomes the pending reversal, its stored record is
		// deleted by trace number and it is taken out of the batch, which is then synced.
		if (transCode == 85) {
			if (!TransStore.loadLast(appState.context, appState.trans)) {
				return false;
			}
			appState.saveReversal((byte) 6);
			appState.transDb.delete(Integer.valueOf(appState.trans.getTraceNo()));
			appState.getBatch().record(appState.trans);
			BatchSync.sync(appState.context);
		} else if (transCode == 78 || transCode == 77 || transCode == 81 || transCode == 80 || transCode == 79
				|| transCode == 82) {
			// For codes 77 to 82, the amount and trace number are added to transStore.
			appState.transStore.add(transCode, appState.trans.getAmount(), appState.trans.getTraceNo());
		}
		return true;
	}

	/**
	 * Picks the next record for the current batch step: code 62 packs the next group, code 66
	 * reads auxDb and other codes read transDb. When the step has no record left,
	 * nextBatchUploadStep moves to a step that has one, and a request follows in both cases.
	 */
	private int finishUpload() {

		boolean readFinished = false;
		
		switch (appState.getTransCode()) {
		case 62:
			readFinished = collectTrans(false);
			break;

		case 66:
			readFinished = findNextFailedTrans();
			break;

		default:
			readFinished = findNextUploadable();
			break;
		}

		if (!readFinished) { 
			nextBatchUploadStep();
		}
		
		return suspendForRequest();
	}

	/**
	 * Moves the process state on after a phase ends. It returns 4 once a request is sent, or an
	 * end result when nothing is left.
	 */
	private int nextStep() {

		switch (appState.getProcessState()) {
		case 1:
			appState.setProcessState((byte) 2);
			// The reversal is loaded into trans and sent under its own code unless
			// appState.reversalDeleted is set.
			if (!appState.reversalDeleted && ReversalStore.loadPending(appState.context, appState.trans)) {
				appState.retryCount = 0;
				appState.setTransCode(appState.trans.getTransCode());
				setTransType("正在 冲正...");
				break;
			}
			// no pending reversal: continue with state 2

		case 2:
			statusMessage = "正在 连接主机...";
			
			// A run started as 59 first uploads offline records (state 4, code 55); if the query
			// finds none, the recursive call handles state 4. Otherwise completeOnline prepares
			// the main transaction, and a code-85 run with no saved transaction ends with
			// NoLastTrans.
			if (appState.getStartTransCode() == 59 && (appState.getBatch().getOfflineCount() > 0 || countUnuploaded() > 0)) {
				appState.retryCount = 0;
				appState.setProcessState((byte) 4);
				appState.setTransCode(55);
				if (!hasUnuploadedTrans()) {
					return nextStep();
				}
				setTransType("上送 离线交易");
			} else if (!completeOnline()) {
				return finishWithError(EnumTransErrCode.NoLastTrans.getCode());
			}
			break;

		case 3:
			// Outstanding uploads set pendingUpload. A code-59 run then sends a request, and every
			// other code ends with 3.
			if (appState.getBatch().getOfflineCount() > 0 || countUnuploaded() > 0) {
				appState.pendingUpload = true;
				if (appState.getTransCode() == 59) {
					break;
				}
			}
			return 3;

		case 4:
			statusMessage = "正在 连接主机...";
			// Flag 2 marks an upload that failed within its limit during this pass, so the offline
			// query starts again under code 55. Otherwise a signature upload (state 5, code 58)
			// follows if one is found, or the flow falls through to state 5.
			if (termCfg.getFlag(2)) {
				appState.setTransCode(55);
				termCfg.setFlag(2, false);
				if (hasUnuploadedTrans()) {
					break;
				}
			}

			if (prepareSignature()) {
				setTransType("正在 上送电子签名...");
				appState.setProcessState((byte) 5);
				appState.setTransCode(58);
				break;
			}
		case 5:
			completeOnline();
			// A settlement run sends a request here; other codes end with 3.
			if (appState.getTransCode() == 59) {
				break;
			}
			return 3;
			
		case 6:
			// Step 17 arrives here after the settlement response. The settlement is saved under
			// the transaction's year, date and time, which are filled from the clock when any of
			// them is empty, and under flag "01" when none is set. Step 18 then marks it as saved.
			if (termCfg.readInt(0) == 17) {
				appState.setTransCode(59);
				appState.setProcessState((byte) 3);
				termCfg.setInt(0, 18);
				if (FieldPadder.isAnyEmpty(new CharSequence[] {
						appState.trans.getYear(), appState.trans.getDate(), appState.trans.getTime() })) {
					appState.readClock(); 
					appState.trans.setYear(Integer.toString(appState.year)); 
					appState.trans.setDate(FieldPadder.pad(Integer.toString(appState.month), 2) 
							+ FieldPadder.pad(Integer.toString(appState.day), 2)); 
					appState.trans.setTime(FieldPadder.pad(Integer.toString(appState.hour), 2) 
							+ FieldPadder.pad(Integer.toString(appState.minute), 2)
							+ FieldPadder.pad(Integer.toString(appState.second), 2)); 
				}
				if (TextUtils.isEmpty(appState.trans.getSettleFlag())) { 
					appState.trans.setSettleFlag("01"); 
				}
				appState.getBatch().saveSettle(appState.trans.getYear() + appState.trans.getDate(), appState.trans.getTime(),
						termCfg.readInt(7), termCfg.getString(1), termCfg.getString(2),
						appState.trans.getSettleFlag());
				HuashiApi.settleInfo = appState.getSettleInfo();
				// Reversal, transaction detail, script results and failed transactions are cleared only
				// after the settlement is saved.
				appState.clearReversal();
				appState.clearTransDetail();
				appState.clearScriptResults();
				appState.clearFailTrans();
				appState.completeTrans();
				return 3;
			} 
			
			// Any other step moves on to the next batch step that has a record.
			nextBatchUploadStep();
			break;
			
		default:
			break;
		}
		
		return suspendForRequest();
	}

	/**
	 * Maps the batch step in termCfg int 0 to a request code and runs the matching query, passing
	 * termCfg int 23; it returns whether a record is ready to send. Steps 1–4 and 6–13 run in
	 * pairs, each pair sharing one query with organization 1 and then 0. Steps not listed return
	 * false.
	 */
	private boolean startBatchUploadStep() {

		boolean hasNext = false;
		
		switch (termCfg.readInt(0)) {

		case 1:
			appState.setTransCode(60);
			hasNext = findBatchOfflineMagstripe(1);
			break;

		case 2:
			appState.setTransCode(60);
			hasNext = findBatchOfflineMagstripe(0);
			break;

		case 3:
			appState.setTransCode(61);
			hasNext = findBatchOfflineIc(1);
			break;

		case 4:
			appState.setTransCode(61);
			hasNext = findBatchOfflineIc(0);
			break;

		case 5:
			appState.setTransCode(62);
			hasNext = collectTrans(true);
			break;

		case 6:
			appState.setTransCode(63);
			hasNext = findBatchMagstripeRefunds(1);
			break;

		case 7:
			appState.setTransCode(63);
			hasNext = findBatchMagstripeRefunds(0);
			break;

		case 8:
			appState.setTransCode(63);
			hasNext = findBatchMagstripeAuthSettles(1);
			break;

		case 9:
			appState.setTransCode(63);
			hasNext = findBatchMagstripeAuthSettles(0);
			break;

		case 10:
			appState.setTransCode(64);
			hasNext = findBatchIcRefunds(1);
			break;

		case 11:
			appState.setTransCode(64);
			hasNext = findBatchIcRefunds(0);
			break;

		case 12:
			appState.setTransCode(64);
			hasNext = findBatchIcAuthSettles(1);
			break;

		case 13:
			appState.setTransCode(64);
			hasNext = findBatchIcAuthSettles(0);
			break;

		case 14:
			appState.setTransCode(65);
			hasNext = findRiskPending();
			break;

		case 15:
			appState.setTransCode(66);
			hasNext = findFailedTrans();
			break;

		case 16:
			appState.setTransCode(67);
			hasNext = findRiskNotNegative();
			break;

		case 17:
			appState.setTransCode(68);
			// Step 17 sets code 68 on trans as well, because the request is built from trans with
			// no record query.
			appState.trans.setTransCode(68);
			hasNext = true;
			break;
			
		default:
			break;
		}
		
		return hasNext;
	}

	// advances the upload step until one of the steps finds records to send
	private void nextBatchUploadStep() {
		
		// termCfg int 23 is passed to every step query and starts at 0 for each new step.
		termCfg.setInt(23, 0); 
		
		// Step 17 always makes startBatchUploadStep return true, so reaching it ends the loop.
		do {
			
			switch (termCfg.getInt(0)) {

			case 0:
				// Step 0 starts the batch upload: state 6, counters and flag 2 are reset. A
				// response code of "00" jumps to step 14, and any other code lets selectStep
				// choose from setting 16.
				byte[] respCode = appState.trans.getResponseCode();
				appState.setProcessState((byte) 6);
				termCfg.setInt(24, 0); 
				termCfg.setInt(23, 0); 
				termCfg.setFlag(2, false); 
				if (respCode[0] == '0' && respCode[1] == '0') { 
					termCfg.setInt(0, 14); 
				} else {
					termCfg.selectStep(16, (byte) 1, (byte) 2);
				}
				break;

			case 1:
				termCfg.selectStep(1, (byte) 2, (byte) 3); 
				break;
			case 2:
				termCfg.selectStep(16, (byte) 3, (byte) 4); 
				break;
			case 3:
				termCfg.selectStep(1, (byte) 4, (byte) 5); 
				break;
			case 4:
				termCfg.setInt(0, 5); 
				break;
			case 5:
				termCfg.selectStep(16, (byte) 6, (byte) 7); 
				break;
			case 6:
				termCfg.selectStep(1, (byte) 7, (byte) 8); 
				break;
			case 7:
				termCfg.selectStep(16, (byte) 8, (byte) 9); 
				break;
			case 8:
				termCfg.selectStep(1, (byte) 9, (byte) 10); 
				break;
			case 9:
				termCfg.selectStep(16, (byte) 10, (byte) 11); 
				break;
			case 10:
				termCfg.selectStep(1, (byte) 11, (byte) 12); 
				break;
			case 11:
				termCfg.selectStep(16, (byte) 12, (byte) 13); 
				break;
			case 12:
				termCfg.selectStep(1, (byte) 13, (byte) 14); 
				break;
			case 13:
				termCfg.setInt(0, 14); 
				break;
			case 14:
				termCfg.setInt(0, 15); 
				break;
			case 15:
				termCfg.setInt(0, 16); 
				break;
			case 16:
				// A failure still within its retry limit repeats the whole pass from step 1 once
				// flag 2 is cleared; otherwise step 17 follows, and its response leads nextStep to
				// save the settlement.
				if (termCfg.getFlag(2)) { 
					termCfg.setFlag(2, false); 
					termCfg.setInt(0, 1); 
				} else {
					termCfg.setInt(0, 17); 
				}
				break;
			default:
				break;
			}
			
		} while (!startBatchUploadStep()); 
	}

	/**
	 * Marks communication active and asks the controller for the next request; every caller passes
	 * the returned 4 back while a request is outstanding.
	 */
	private int suspendForRequest() {
		appState.communicating = true;
		sendRequestToController(107010);
		return 4;
	}

	private void setOnlineResult() {
		Trans trans = appState.trans;
		// Reports an approved online result to the EMV kernel with response "00" and the ICC
		// response data, or an empty array when there is none.
		trans.setOnlineResultFlag(1);
		byte[] field55 = trans.getIccResponse() == null ? new byte[0] : trans.getIccResponse();
		EMVFunction.emv_set_online_result(1, new byte[] { '0', '0' }, field55, field55.length);
	}
	
	private int handleReadResult() {
		
		appState.communicating = false;
		
		int state = 3;
		
		int processState = appState.getProcessState();
		int transCode = appState.getTransCode();
		Trans trans = appState.trans;
		
		switch (processState) {

		// States 0 and 3 handle the main transaction's response. Only state 3 goes on through
		// nextStep; state 0 ends with 3.
		case 0:
		case 3:
			if (appState.isResponseOk()) {

				// An approved settlement starts the batch upload steps and sends the first one.
				if (transCode == 59) {
					nextBatchUploadStep();
					return suspendForRequest();
				}

				// With flag 64, an IC card result goes to the EMV kernel as "00" here and as "05"
				// on failure; the transaction then ends as any other.
				if (trans.isIcTrans() && appState.hasFlag(64)) {
					setOnlineResult();
				}
				appState.reportSuccess();
			} else {

				if (appState.hasFlag(32)) {
					appState.clearReversal();
				}

				byte[] respCode = appState.trans.getResponseCode();

				// Response "98" to code 42 is resent as code 43.
				if (respCode[0] == '9' && respCode[1] == '8' && appState.trans.getTransCode() == 42) {
					appState.trans.setTransCode(43);
					return suspendForRequest();
				}

				if (trans.isIcTrans() && appState.hasFlag(64)) {
					trans.setOnlineResultFlag(0);
					byte[] field55 = trans.getIccResponse() == null ? new byte[0] : trans.getIccResponse();
					EMVFunction.emv_set_online_result(0, new byte[] { '0', '5' }, field55, field55.length);
				}

			}

			if (appState.getProcessState() == 3) {
				state = nextStep();
			}
			break;

		case 1:
			// Script status 1 on approval, 2 on rejection; then the next script result is sent, or
			// the flow moves on to the reversal.
			trans.setScriptStatus(appState.isResponseOk() ? (byte) 1 : (byte) 2);
			appState.scriptDb.updateStatus(trans.getScriptId(), trans.getScriptStatus());
			if (loadNextScriptResult()) {
				return suspendForRequest();
			}
			state = nextStep();
			break;

		case 2:
			// A rejected reversal is resent within the retry limit; an approved one, or one past
			// the limit, is cleared.
			if (trans.getReversalRetryCount() <= termCfg.readInt(11) && !appState.isResponseOk()) {
				return suspendForRequest();
			}
			appState.clearReversal();
			state = nextStep();
			break;

		case 4:
			// Upload status 1 on approval, 3 on rejection; the batch totals are refreshed before
			// the next record.
			trans.setUploadStatus(appState.isResponseOk() ? (byte) 1 : (byte) 3); 
			appState.transDb.update(appState.trans); 
			appState.getBatch().refresh();
			if (cancelRequested) {
				appState.setProcessState((byte) 3);
				appState.finishComm();
				return 3;
			}
			if (hasNextUnuploadedTrans()) {
				return suspendForRequest();
			}
			state = nextStep();
			break;

		case 5:
			appState.transDb.setSignStatus(appState.trans.getId(), appState.isResponseOk() ? (byte) 1 : (byte) 2);
			if (cancelRequested) { 
				appState.setProcessState((byte) 3);
				appState.finishComm();
				return 3;
			}
			// Outside state 6, findNextUploadable returns the next signature record without
			// filtering.
			if (findNextUploadable()) { 
				return suspendForRequest();
			}
			state = nextStep();
			break;

		case 6: 
			if (termCfg.getInt(0) == 17) { 
				state = nextStep();
				break;
			}
			// Step 5 updates every packed record, so processed and done grow by the packed count.
			// Example: 3 packed records add 3 to each.
			final int uploadStatus = appState.isResponseOk() ? 1 : 3; 
			int itemCount = 1; 
			if (termCfg.getInt(0) == 5) { 
				itemCount = appState.trans.batchRecords[0]; 
				for (int i = 0; i < itemCount; i++) {
					appState.transDb.setBatchStatus(pendingItems[i][0], (byte) uploadStatus); 
				}
			} else if (termCfg.getInt(0) == 15) { 
				appState.auxDb.setUploadStatus(appState.trans.getId(), (byte) uploadStatus); 
			} else {
				appState.transDb.setBatchStatus(appState.trans.getId(), (byte) uploadStatus); 
			}
			termCfg.addProcessed(itemCount); 
			termCfg.addDone(itemCount); 
			state = finishUpload(); 
			break;

		default:
			appState.setErrorCode(EnumTransErrCode.UnknownError.getCode());
			state = 5;
			break;
		}
		
		return state;
	}

	@Override
	public int readHostDataError() {
		return handleError(EnumTransErrCode.CommReadTimeout.getCode());
	}

	@Override
	public int pack8583Error() {
		return finishWithError(EnumTransErrCode.Pack8583Error.getCode());
	}

	@Override
	public int unpack8583Error(final int errCode) {
		return handleError(errCode);
	}

	@Override
	public int checkMACError() {
		appState.communicating = false;
		// In state 3 with flag 32, a MAC failure stores the transaction as a reversal with reason
		// -96, dated by its own date.
		if (appState.getProcessState() == 3 && appState.hasFlag(32)) {
			appState.trans.setOriginDate(appState.trans.getDate());
			appState.saveReversal((byte) -96);
		}
		if (appState.getProcessState() != 3) {
			appState.finishComm();
		}
		appState.setErrorCode(EnumTransErrCode.MacCheckError.getCode());
		return 5;
	}

	@Override
	public int calculateMACCompleted(int status, Bundle data) {
		return 4;
	}

	@Override
	public int updateWorkingKeyCompleted(int status) {
		appState.communicating = false;
		// Status -4 maps to KeyCheckError and any other nonzero status to PinpadError; a failure
		// also clears flag 0.
		if (status == 0) {
			appState.reportSuccess();
			return 3;
		} else {
			appState.setErrorCode(status == -4 ? EnumTransErrCode.KeyCheckError.getCode() : EnumTransErrCode.PinpadError.getCode());
			termCfg.setFlag(0, false);
			return 5;
		}
	}

	@Override
	public int updateMasterKeyCompleted(int status) {
		if (status != 0) {
			// Same status mapping as the working key, but no flag is cleared and success ends with
			// 3.
			appState.setErrorCode(status == -4 ? EnumTransErrCode.KeyCheckError.getCode() : EnumTransErrCode.PinpadError.getCode());
			return 5;
		} else {
			return 3;
		}
	}

	/**
	 * Starts the offline upload pass with magstripe records under the current code (55), then IC
	 * records under code 56. totalCount is the batch's offline count.
	 */
	private boolean hasUnuploadedTrans() {
		Log.d(logTag, "queryUnuploadOfflineTrans");
		totalCount = appState.getBatch().getOfflineCount();
		currentIndex = 1;
		boolean result = findOfflineMagstripe();
		if (!result) {
			appState.setTransCode(56);
			result = findOfflineIc();
		}
		if (result) {
			Log.d(logTag, "find trans, amount = "+appState.trans.getAmount());  
		}
		return result;
	}

	private boolean hasNextUnuploadedTrans() {
		Log.d(logTag, "queryNextUnuploadOfflineTrans");
		// The index rises on every attempt. When magstripe records run out, the IC query opens
		// under code 56; when IC records run out, the pass ends with the cursor closed.
		currentIndex++; 
		boolean result = appState.transDb.moveNext(appState.trans);
		if (!result) {
			appState.transDb.closeCursor(); 
			switch (appState.getTransCode()) { 
			case 55:
				appState.setTransCode(56);
				result = findOfflineIc();
				if (!result) {
					appState.transDb.closeCursor(); 
				}
				break;
			}
		}
		if (result) {
			Log.d(logTag, "find trans, amount = "+appState.trans.getAmount());  
		}
		return result;
	}

	private boolean findOfflineMagstripe() {
		return appState.transDb.queryOfflineMagstripe(appState.trans);
	}

	private boolean findOfflineIc() {
		return appState.transDb.queryOfflineIc(appState.trans);
	}

	private boolean loadFirstScriptResult() {
		boolean result = appState.scriptDb.queryFirst(appState.trans);
		if (result) {
			// The script result request carries the record's trace number as its origin trace
			// number.
			appState.trans.setOriginTraceNo(appState.trans.getTraceNo());
		}
		return result;
	}

	private boolean loadNextScriptResult() {
		boolean result = appState.scriptDb.moveNext(appState.trans);
		if (!result) {
			appState.scriptDb.closeCursor();
		}
		return result;
	}

	private boolean findBatchOfflineMagstripe(int organization) {
		return appState.transDb.queryBatchOfflineMagstripe(appState.trans, organization, termCfg.getInt(23));
	}

	private boolean findBatchOfflineIc(int organization) {
		return appState.transDb.queryBatchOfflineIc(appState.trans, organization, termCfg.getInt(23));
	}
	
	/**
	 * Packs up to 7 records for step 5 into trans.batchRecords. findFirst opens the query, and
	 * otherwise the cursor moves past the last record packed. It returns false with the cursor
	 * closed when no record is left.
	 */
	private boolean collectTrans(boolean findFirst) {

		if (appState.trans.batchRecords == null) {
			// One count byte plus 8 slots of 20 bytes.
			appState.trans.batchRecords = new byte[1 + 20 * 8]; 
		}

		appState.trans.batchRecords[0] = 0; 

		boolean result = false;
		if (findFirst) {
			int targetStatus = termCfg.getInt(7); 
			int targetUploadFlag = 0; 
			// Bits of termCfg int 7 choose the upload flag to query. Example: 0x11 or 0x10 gives
			// 0, 0x01 gives 1, and 0x00 gives -1.
			if ((targetStatus & 0x11) == 0) {
				targetUploadFlag = -1; 
			} else if ((targetStatus & 0x10) == 0) {
				targetUploadFlag = 1; 
			} else {
				targetUploadFlag = 0; 
			}
			result = appState.transDb.queryForPack(appState.trans, targetUploadFlag, termCfg.getInt(23));
		} else {
			result = appState.transDb.moveNext(appState.trans);
		}
		if (!result) {
			appState.transDb.closeCursor(); 
			return false;
		} else {
			// At most 7 records are packed per request, which stays within the 8 rows of
			// pendingItems and the 8 slots of batchRecords. The cursor stays on the last record
			// packed, so the next batch's moveNext starts after it.
			for (int i = 0; i < 7; ++i) { 
				fillPackedItem();
				if (i == 6 || !appState.transDb.moveNext(appState.trans)) { 
					break;
				}
			}
			return true;
		}
	}

	private void fillPackedItem() {
		// the first byte holds the number of records packed so far
		final byte[] packed = appState.trans.batchRecords;
		final byte idx = packed[0];
		pendingItems[idx][0] = appState.trans.getId();
		pendingItems[idx][1] = appState.trans.getUploadRetryCount();
		packed[0] = (byte) (packed[0] + 1);
		// Slot n starts at 1 + 20*(n-1). Byte 0 holds the organization (0 for "CUP", else 1),
		// bytes 1–3 the BCD trace number, bytes 4–13 the card number padded to 20 digits, and
		// bytes 14–19 the BCD amount. Example: the third record starts at 41.
		final int baseOffset = 1 + 20 * (packed[0] - 1); 

		packed[baseOffset] = (byte) ("CUP".equals(appState.trans.getCardOrg()) ? 0 : 1);

		System.arraycopy(NumberUtils.toBcd(appState.trans.getTraceNo(), 3), 0, packed, 1 + baseOffset, 3);

		HexUtils.packBcd(FieldPadder.pad(appState.trans.getCardNo(), 20).getBytes(), 0,
				packed, 4 + baseOffset, 20, 0);
		System.arraycopy(AmountFormatter.toBcd(appState.trans.getAmount(), true), 0, packed,14 + baseOffset, 6); 
	}

	private boolean findBatchMagstripeRefunds(int organization) {
		return appState.transDb.queryBatchMagstripeRefunds(appState.trans, organization, termCfg.getInt(23));
	}

	private boolean findBatchMagstripeAuthSettles(int organization) {
		return appState.transDb.queryBatchMagstripeAuthSettles(appState.trans, organization, termCfg.getInt(23));
	}

	private boolean findBatchIcRefunds(int organization) {
		return appState.transDb.queryBatchIcRefunds(appState.trans, organization, termCfg.getInt(23));
	}

	private boolean findBatchIcAuthSettles(int organization) {
		return appState.transDb.queryBatchIcAuthSettles(appState.trans, organization, termCfg.getInt(23));
	}

	private boolean findRiskPending() {
		return appState.transDb.queryRiskPending(appState.trans, termCfg.getInt(23));
	}

	private boolean findFailedTrans() {
		return appState.auxDb.queryAt(appState.trans, termCfg.getInt(23));
	}

	private boolean findRiskNotNegative() {
		return appState.transDb.queryRiskNotNegative(appState.trans, termCfg.getInt(23));
	}

	private boolean prepareSignature() {
		// A settlement run looks up any record with a pending signature; otherwise the record
		// selected by termCfg int 22 minus one is used.
		if (appState.getStartTransCode() == 59) {
			return appState.transDb.queryPendingSignature(appState.trans);
		}
		return appState.transDb.querySignature(appState.trans, termCfg.getInt(22) - 1);
	}

	private boolean findNextUploadable() {

		while (appState.transDb.moveNext(appState.trans)) {
			// Records are counted and filtered only in state 6; in other states (signature upload)
			// every record the lookup found is returned.
			if (appState.getProcessState() == 6) {
				termCfg.addProcessed(1);
				if (appState.trans.getUploadFlag() == 0) {
					return true;
				}
			} else {
				return true;
			}
		}

		// With no match left, the cursor is closed so the next query opens a new one.
		appState.transDb.closeCursor();

		return false;
	}

	private boolean findNextFailedTrans() {

		// Each auxDb record read counts as processed, and only records with upload flag 0 are
		// returned.
		while (appState.auxDb.moveNext(appState.trans)) { 
			termCfg.addProcessed(1);
			if (appState.trans.getUploadFlag() == 0) {
				return true;
			}
		}

		appState.auxDb.closeCursor(); 

		return false;
	}

	private int countUnuploaded() {
		// A run started as 59 passes true to the count query.
		return (int) appState.transDb.countUnuploaded(appState.getStartTransCode() == 59);
	}
}
