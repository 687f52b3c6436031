/*
 * Runs one transaction as a chain of numbered actions. start() resets the shared state, primes the
 * terminal's Trans record and checks through canStart() and validate() whether the type may run.
 * It then loads the action codes for the type and runs the first one. Controller messages and card
 * events are routed to the current Action, and the code it returns goes to onActionResult(), which
 * moves forward or back, jumps to a named step, or cancels. After the result is known, onResult()
 * switches to a second code list, which nextInSequence() walks one entry per call.
 */
package com.brarovik.hspos.emv;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.brarovik.util.AmountFormatter;
import com.brarovik.util.ArrayUtil;
import com.brarovik.hspos.action.Action;
import com.brarovik.hspos.action.ActionRegistry;
import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.hspos.api.HuashiApi;
import com.brarovik.hspos.bank.DefaultBytes;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.controller.ControllerProtocol;
import com.brarovik.hspos.db.Trans;
import com.brarovik.hspos.service.EMVFunction;
import com.brarovik.hspos.service.PrinterService;
import com.brarovik.hspos.settings.SettingsStore;

/**
 * 交易业务流程：按动作序列依次执行动作，并处理控制器消息和卡片事件。
 */
public class BusinessFlow implements ControllerProtocol, DefaultBytes {
	private static final String TAG = BusinessFlow.class.getSimpleName();

	protected static final PosApplication terminal = PosApplication.getInstance();
	protected static final PosApplication context = terminal;
	protected static final SettingsStore config = terminal.terminalParams;

	/**
	 * 是否启用调试模式
	 */
	public static boolean debugMode = false;

	/**
	 * The bits under FLAG_MASK (ONCE, CHECK, LOCK) are conditions for checkAndRun; the higher bits
	 * (FINISH, NOTIFY, RESULT) choose what it does when a condition fails. FLAG_ASYNC is not read
	 * here.
	 */
	protected final int FLAG_MASK = 0xFF; // 标志的掩码
	protected final int FLAG_ONCE = 0x1;
	protected final int FLAG_CHECK = 0x2;
	protected final int FLAG_LOCK = 0x4;
	protected final int FLAG_FINISH = 0x100;
	protected final int FLAG_ASYNC = 0x400;
	protected final int FLAG_NOTIFY = 0x1000;
	protected final int FLAG_RESULT = 0x8000;
	
	
	/**
	 * 业务状态
	 */
	private int state;
	/**
	 * 当前业务流程的处理步骤。
	 */
	protected int step;
	/**
	 * 当前的交易类型
	 */
	private int transType;
	/**
	 * 当前业务的动作序列
	 */
	protected int[] actionCodes;
	/**
	 * 当前动作在步骤链中的序号
	 */
	protected int actionIndex;
	/**
	 * 当前动作
	 */
	protected Action action;
	/**
	 * 为true时next()回退到上一个动作
	 */
	private boolean stepBack;
	/**
	 * 步骤是否可以循环/重复
	 */
	private boolean allowRepeat;
	/**
	 * 步骤可以携带的附加数据
	 */
	private Bundle extras;
	/**
	 * 动作的处理顺序
	 */
	private int[] sequence;
	/**
	 * 当前处理的动作序列的序号
	 */
	private int sequenceIndex;

	/**
	 * A transType of -1 makes loadActions() do nothing until prepare() sets a real type;
	 * cancelBusiness() also calls this.
	 */
	protected void reset() {
		this.state = 1;
		this.step = 0;
		this.transType = -1;
		this.actionCodes = null;
		this.actionIndex = 0;
		this.action = null;
		this.stepBack = false;
		this.allowRepeat = false;
		this.extras = null;
		this.sequence = null;
		this.sequenceIndex = 0;
	}

	public void start(int transType, int menuId, boolean allowRepeat) {
		prepare(true, allowRepeat, transType, transType, transType);
		if (canStart())
			loadActions();
		else
			onError();
	}

	protected void prepare(boolean refresh, boolean allowRepeat, int transType, int appTransType, int isoCode) {
		reset();
		if (refresh)
			terminal.refreshClock();
		this.allowRepeat = allowRepeat;
		this.transType = transType;
		terminal.setTransType(appTransType);
		Trans trans = terminal.trans;
		trans.setIsoCode(isoCode);
		trans.init();
	}

	/**
	 * 处理不同业务类型之前的各种准备工作。
	 */
	protected boolean canStart() {
		// Any validation failure stops the start here with that error code set, before any
		// trans-type branch runs.
		int code = validate(this.transType);
		if (code != 0) {
			terminal.setErrorCode(code);
			return false;
		}
		// Without flag 8 the outbox handlers are told of error 103010, but the start still goes
		// on.
		if (!terminal.isTransFlagSet(8)) {
			notifyError(103010);
		}

		Trans trans = terminal.trans;
		// Type 84 needs an earlier record: a count in param 25 of zero or less fails with
		// NoLastTrans; otherwise param 26 names the original record.
		if (terminal.getTransType() == 84) {
			int transCount = terminal.terminalParams.getInt(25);
			int lastRecord = terminal.terminalParams.getInt(26);
			if (transCount <= 0) {
				terminal.setErrorCode(EnumTransErrCode.NoLastTrans.getCode());
				return false;
			} else {
				terminal.trans.setOriginalTrans(lastRecord);
			}
		} else if (terminal.getTransType() == 24) {
			trans.setEntryMode((byte) 0x92);
		} else if (terminal.getTransType() == 1) {
			trans.setFlag(true);
		}
		return true;
	}

	/**
	 * 加载交易的必要流程步骤并执行
	 */
	protected void loadActions() {
		// An actionCodes list that is already set is kept rather than reloaded; a null list from
		// the router leaves the flow idle with no action run.
		if (this.transType >= 0) {
			if (this.actionCodes == null)
				this.actionCodes = EmvFlowRouter.tagsFor(this.transType);
			if (this.actionCodes != null)
				doAction(0);
		}
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case 201010:
			this.showError();
			break;
		case 201020:
			stepBack = false;
			dispatch(msg, -1);
			break;
		case 201030:
			// Only for types 162, 164 and 166 does message 201030 make a later next() step
			// backward; 201020 always turns that off.
			if (this.transType == 162 || this.transType == 164 || this.transType == 166) {
				stepBack = true;
			} else {
				stepBack = false;
			}
			dispatch(msg, -1);
			break;
		case 501020:
			onCardEvent(msg.arg1);
			break;
		default:
			dispatch(msg, -1);
			break;
		}
	}

	/**
	 * A null msg sends messageId to the int overload of handleMessage; the returned code goes to
	 * onActionResult. With no current action the message is dropped.
	 */
	protected void dispatch(Message msg, int messageId) {
		Action a = this.action;
		if(a != null) {
			onActionResult(msg != null ? a.handleMessage(msg) : a.handleMessage(messageId));
		}
	}
	
	public void onActionResult(int code) {
		switch (code) {
		case 0:
			this.flushAction();
			break;
		case 1:
			terminal.setErrorCode(EnumTransErrCode.UserCancelled.getCode());
			onError();
			break;
		case 2:
			// Reruns the previous action; from index 0 the index -1 fails FLAG_ONCE, so
			// showError() runs instead.
			checkAndRun(actionIndex -1, FLAG_ONCE, FLAG_FINISH);
			break;
		case 3:
			next();
			break;
		case 5:
			onError();
			break;
		case 6:
			// A param 3 equal to 1 starts business 1; any other value starts business 4.
			Controller.startBusiness(config.getInt(3) == 1 ? 1 : 4);
			break;
		case 7:
			Controller.startBusiness(35);
			break;
		case 8:
			Controller.showMenu(170);
			break;
		case 9:
			terminal.trans.setIccData((byte[]) null);
			// Clears the ICC data, then searches backward from actionIndex for code 7; a negative
			// result makes FLAG_NOTIFY call next().
			this.checkAndRun(this.findNext(7, true), FLAG_ONCE | FLAG_CHECK, FLAG_NOTIFY);
			break;
		case 16:
			checkAndRun(findCardStep(true), FLAG_ONCE | FLAG_CHECK, FLAG_NOTIFY);
			break;
		case 17:
			checkAndRun(findNext(11, true), FLAG_ONCE | FLAG_CHECK, FLAG_NOTIFY);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Codes 1, 9 and 10 map straight to a sub message; code 0 reads the card type, and only types
	 * 1 and 2 get one. Any other card type leaves sub at -1 and card at -1, and -1 is still
	 * dispatched. Unknown codes return without dispatching.
	 */
	public void onCardEvent(int code) {
		int sub = -1, card = -1;
		switch (code) {
		case 0:
			card = EMVFunction.get_card_type();
			switch (card) {
			case 1:
				sub = 109520;
				break;
			case 2:
				AmountFormatter.sleep(10L);
				sub = 109521;
				break;
			default:
				card = -1;
				break;
			}
			break;
		case 1:
			sub = 109523;
			break;
		case 9:
			sub = 109522;
			break;
		case 10:
			sub = 109524;
			break;
		default:
			return;
		}
		
		// The card type is kept on the terminal; for every code except 0 it is -1.
		terminal.pendingCode = card;
		dispatch(null, sub);
	}
	
	protected void showError() {
		dispatch(null, 109510);
	}

	/**
	 * Lights go off and the local state is reset before Controller.reset() runs.
	 */
	public void cancelBusiness() {
		terminal.ledControl.turnOffAllLights();
		reset();
		Controller.reset();
	}

	public void failWithCode(int code) {
		terminal.setErrorCode(code);
		this.onError();
	}

	protected void onError() {
		Log.d(TAG, "Business.error");
		cancelBusiness();
	}
	
	/**
	 * startAction sets actionIndex to -1, so a later forward next() cancels the business and a
	 * backward one shows an error.
	 */
	public void startCardPayScreen() {
		startAction(1620, false);
	}

	public void startOffline() {
		startAction(3850, true);
	}
	
	protected void flushAction() {
		Action a = this.action;
		if (a != null) {
			a.onFlush(extras);
		}
	}

	public void next() {
		// While stepBack is set, next() steps back one action instead of forward.
		this.advance(this.stepBack ? -1 : 1);
	}
	
	/**
	 * Example: with three codes and actionIndex 2, advance(1) gives 3, FLAG_CHECK fails and
	 * FLAG_RESULT cancels; from 0, advance(-1) gives -1 and FLAG_FINISH shows the error.
	 */
	public void advance(int offset) {
		if(this.actionIndex >= 0) {
			this.actionIndex += offset;
			if (offset < 0) {
				this.checkAndRun(this.actionIndex, FLAG_ONCE, FLAG_FINISH);
			} else {
				this.checkAndRun(this.actionIndex, FLAG_CHECK, FLAG_RESULT);
			}
		}
		else if (offset < 0) {
			this.showError();
		}
		else {
			this.cancelBusiness();
		}
	}
	
	/**
	 * sequence must be set first. In save mode 2 with trans mode 1, an entry of 2 exits AIDL and
	 * returns true without moving the index.
	 */
	public boolean nextInSequence() {
		boolean hasNext = true;
		if (terminal.saveMode == 2 && terminal.trans.getMode() == 1 && sequenceIndex > -1 && sequence[sequenceIndex] == 2) {
			Controller.exitAidl();
		} else {
			hasNext = ++sequenceIndex < sequence.length;
			if (hasNext) {
				runAction(sequence[sequenceIndex], false);
			}
		}
		return hasNext;
	}
	
	public void onResult(boolean success) {
		setStep(2);
		// Success loads the list for -1; failure loads the list for the current transType. An
		// index of -1 makes the first nextInSequence() call run entry 0.
		setSequence(TagMapping.tagsFor(success ? -1 : transType));
		setSequenceIndex(-1);
		nextInSequence();
	}
	
	/**
	 * 标志所要求的检查任一不通过（序号越界或不允许重复）时执行onfail中的处理，否则执行指定序号的动作。
	 */
	protected void checkAndRun(int index, int condition, int onfail) {
		// The fail branch runs when any condition flag given fails: FLAG_ONCE fails on a
		// negative index and FLAG_CHECK on an index at or past the end of actionCodes. A condition
		// with no bits under FLAG_MASK always runs doAction. Several onfail bits may all fire, in
		// the order NOTIFY, FINISH, RESULT.
		if ((condition & FLAG_MASK) != 0
				&& ((((condition & FLAG_ONCE) != 0) && index < 0)
				|| (((condition & FLAG_CHECK) != 0) && actionCodes.length <= index)
				|| (((condition & FLAG_LOCK) != 0) && !allowRepeat))) {
			if ((onfail & FLAG_NOTIFY) != 0)
				next();
			if ((onfail & FLAG_FINISH) != 0)
				showError();
			if ((onfail & FLAG_RESULT) != 0)
				cancelBusiness();
		} else {
			doAction(index);
		}
	}

	/**
	 * index is not bounds-checked here; callers check it with FLAG_ONCE/FLAG_CHECK or pass 0.
	 */
	protected void doAction(int index) {
		Log.d(TAG, "doAction " + index);
		this.actionIndex = index;
		// A run started at the terminal or through AIDL does every step here.
		if (!HuashiApi.isBusy()) {
			runAction(actionCodes[index], true);
			return;
		}
		// While the API is busy, codes 3850 and 3820 are skipped by next(). Codes under 100 are
		// only reported as progress, and the action field keeps the previous action.
		if (actionCodes[index] == 3850 || actionCodes[index] == 3820) {
			next();
		} else if (actionCodes[index] < 100) {
			HuashiApi.progress(actionCodes[index]);
		} else {
			runAction(actionCodes[index], false);
		}
	}

	protected void startAction(int code, boolean isResetStep) {
		this.actionIndex = -1;
		if(isResetStep) this.step = 0;
		runAction(code, false);
	}
	
	/**
	 * 新建指定类型的动作并执行。API调用方驱动时，类型码小于100时通过HuashiApi.progress上报进度。
	 * 
	 * @param actionType
	 *            动作的类型码
	 * @param forceLocal
	 *            是否强制执行本地动作。传入true时，小于100的actionType也会在本地执行
	 */
	public void runAction(int actionType, boolean forceLocal) {
		// The field is replaced before the null check, so an unknown type leaves action null and
		// later dispatches are dropped.
		action = ActionRegistry.findAction(actionType);
		if (action == null) {
			Log.e(TAG, "Failed to getAction: " + actionType);
		} else {
			action.setId(actionType);
			if (actionType < 100 && !forceLocal && HuashiApi.isBusy())
				HuashiApi.progress(actionType);
			else
				this.action.onCreate(this);
		}
	}

	protected int findNext(int tag, boolean isPrev) {
		// Searches actionCodes from actionIndex, backward when isPrev is true, through
		// ArrayUtil.indexOf.
		return ArrayUtil.indexOf(tag, isPrev ? -1 : 1, actionCodes, actionIndex);
	}
	
	protected int findCardStep(boolean isPrev) {
		int next = -1;
		// Tags are tried in this order and the first found wins; when none matches, the result for
		// 3370 is returned.
		for(int tag : new int[]{ 12, 3350, 3370 }) {
			if((next = findNext(tag, isPrev)) >= 0) break;
		}
		return next;
	}
	
	/**
	 * Checks run in order and the first failure returns its code; 0 means the type may start.
	 * Flags 4, 16 and 2 skip the paper, login and batch checks in turn.
	 */
	protected int validate(int transType) {
		if (!config.isPrimarySwitchOn(transType)) {
			return EnumTransErrCode.NotSupport.getCode();
		} else if (!terminal.isTransFlagSet(4) && PrinterService.isPaperOut()) {
			return EnumTransErrCode.PrinterNoPaper.getCode();
		} else if (!terminal.isTransFlagSet(16) && !config.isSecondarySwitchOn(0)) {
			return EnumTransErrCode.LoginFirst.getCode();
		} else if (!terminal.isTransFlagSet(2)) {
			// When param 30 is 1, only save mode 2 may start a transaction.
			if (terminal.terminalParams.getInt(30) == 1 && terminal.saveMode != 2) {
				return EnumTransErrCode.AidlModeOnly.getCode();
			} else if (terminal.getCurrentBatch().getCount() >= config.getInt(16)) {
				return EnumTransErrCode.TransFull.getCode();
			} else if (config.getInt(0) > 0) {
				return EnumTransErrCode.SettleFirst.getCode();
			}
		}
		
		// Type 12 with any record in the batch needs settling first, even when flag 2 skips the
		// batch checks.
		if (transType == 12 && terminal.getCurrentBatch().getCount() > 0) {
			return EnumTransErrCode.SettleFirst.getCode();
		}
		return 0;
	}
	
	protected void notifyError(int error) {
		Controller.notifyOutboxHandlers(error);
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getTransType() {
		return transType;
	}

	public void setAllowRepeat(boolean allowRepeat) {
		this.allowRepeat = allowRepeat;
	}

	public Bundle getExtras() {
		return extras;
	}

	public void setExtras(Bundle extras) {
		this.extras = extras;
	}

	public void setSequence(int[] sequence) {
		this.sequence = sequence;
	}

	public void setSequenceIndex(int sequenceIndex) {
		this.sequenceIndex = sequenceIndex;
	}

	/**
	 * Ends the flow now, as the end of its step list does.
	 */
	public void finish() {
		cancelBusiness();
	}

	/**
	 * Goes back to the latest step with this code in the sequence and runs on from there.
	 */
	public void switchTrans(int code, boolean isResetStep) {
		if (isResetStep) this.step = 0;
		// A code not found gives a negative index, so FLAG_NOTIFY moves on with next() instead.
		checkAndRun(findNext(code, true), FLAG_ONCE | FLAG_CHECK, FLAG_NOTIFY);
	}

	// The names the callers use for the members above.
	public void nextStep() { next(); }
	public void continueBusiness() { next(); }
	public void directAction(int actionType, boolean forceLocal) { runAction(actionType, forceLocal); }
	public void stop() { cancelBusiness(); }
	public void terminate() { cancelBusiness(); }
	public void endTransaction() { finish(); }
	public void startCustomPrint() { finish(); }
	public void finishWithError(int code) { failWithCode(code); }
	public void handleOffline() { startOffline(); }
	/**
	 * Both names only set allowRepeat, which checkAndRun reads when FLAG_LOCK is given.
	 */
	public void lockTerminal(boolean allowRepeat) { setAllowRepeat(allowRepeat); }
	public void setFinished(boolean allowRepeat) { setAllowRepeat(allowRepeat); }
}
