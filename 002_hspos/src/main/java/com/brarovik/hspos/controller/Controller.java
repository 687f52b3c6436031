/*
 * Routes every message between the point-of-sale components and drives the top-level screen and
 * transaction flow. A single static instance registers itself and the device services as handlers,
 * each under a group code. notifyOutboxHandlers delivers a message to every handler whose group
 * matches the hundreds of the message code. Messages for group 1000 arrive in handleMessage, which
 * either acts on them (menu clicks, back, save-mode steps, starting a business) or forwards them
 * to the running BusinessFlow. The static fields busy, business and menuId, with the shared
 * PosApplication state, carry the position in the flow between calls; initOnce must run before any
 * notify call, since it creates the handler list.
 */
package com.brarovik.hspos.controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.brarovik.util.AmountFormatter;
import com.brarovik.util.ArrayUtil;
import com.brarovik.hspos.CloudPosPaymentClient.aidl.CloudPosPaymentService;
import com.brarovik.hspos.action.Action;
import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.hspos.api.HuashiApi;
import com.brarovik.hspos.bank.CallbackHandler;
import com.brarovik.hspos.bank.DefaultBytes;
import com.brarovik.hspos.bank.MenuEvent;
import com.brarovik.hspos.bank.MenuRegistry;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.emv.BusinessFlow;
import com.brarovik.hspos.emv.EmvFlowRouter;
import com.brarovik.hspos.service.ClockService;
import com.brarovik.hspos.service.DataCommunicationService;
import com.brarovik.hspos.service.EMVCardService;
import com.brarovik.hspos.service.EMVFunction;
import com.brarovik.hspos.service.MSRService;
import com.brarovik.hspos.service.PinpadService;
import com.brarovik.hspos.service.PrinterService;
import com.brarovik.hspos.ui.fragment.FragmentArgs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Controller implements Callback, ControllerProtocol, DefaultBytes {
	private static final String TAG = Controller.class.getSimpleName();
	/**
	 * Process-wide transaction record; saveMode, the permission level and transType read below all
	 * come from it.
	 */
	protected static final PosApplication state = PosApplication.getInstance();

	private static Controller instance;
	/**
	 * CallbackHandler entries, created in initOnce and guarded by the class lock in add, remove
	 * and notify.
	 */
	private static List outboxHandlers;
	/**
	 * Id of the last menu shown, used by the back key; -1 means there is no menu to return to.
	 */
	private static int menuId = -1;

	/**
	 * Looper of the one thread created by the first registration and reused by every later one
	 * made through the instance method.
	 */
	private static Looper outboxLooper = null;

	/**
	 * Flow of the running transaction, or null while a menu is showing; currentBusiness falls back
	 * to the default flow when it is null.
	 */
	public static BusinessFlow business;

	/**
	 * Set true only by finishBusiness when the card-pay screen opens; every business start, menu
	 * show or menu click clears it.
	 */
	private static boolean busy = false;

	/**
	 * sendPendingRequest copies state.autoSettle into this field and resolveNextStep hands it
	 * back, so the two messages swap the flag between here and the state.
	 */
	private boolean pendingFlag = false;

	private Controller() {
	}

	public static Controller getInstance() {
		initOnce();
		return instance;
	}

	/**
	 * Not synchronized: the first caller creates the instance and the handler list, and registers
	 * the controller at group 1000 plus six services at their own groups; later calls do nothing.
	 */
	public static void initOnce() {
		if (instance == null) {
			instance = new Controller();
			outboxHandlers = new ArrayList();
			instance.addOutboxHandler(instance, 1000);
			new MSRService().addOutboxHandler(4000);
			new EMVCardService().addOutboxHandler(5000);
			new PinpadService().addOutboxHandler(3000);
			new DataCommunicationService().addOutboxHandler(7000);
			new PrinterService().addOutboxHandler(9000);
			new ClockService().addOutboxHandler(6000);
		}
	}

	/**
	 * Quits the looper of each registered handler except the main one, stopping their threads; the
	 * entries stay in the list.
	 */
	public static final void dispose() {
		Looper mainlooper = Looper.getMainLooper();
		for (Iterator iter = outboxHandlers.iterator(); iter.hasNext();) {
			Handler handler = (Handler) iter.next();
			Looper l = handler.getLooper();
			if (l != mainlooper) {
				l.quit();
			}
		}
	}

	/**
	 * resend starts true while the card screen is up or a flow with a non-negative transaction
	 * type is active, so unclaimed messages reach that flow. Cases that finish their own work set
	 * it false, and unlisted codes keep the computed value. The method always returns true,
	 * marking the message handled.
	 */
	public boolean handleMessage(Message msg) {
		Log.d(TAG, "Controller Received message: " + msg);
		Bundle extras = (Bundle) msg.obj;
		boolean resend;
		resend = busy || (business != null && -1 < business.getTransType());
		switch (msg.what) {
		case 201070:
			resend = resolveNextStep(resend);
			break;
		case 201030: // back to menu
		case 601010: // back to menu
			// while a business is running the message is passed on to it instead
			if (!resend)
				returnToPreviousScreen();
			break;
		case 201050: // business action
			// Missing extras count as bMustComplete false.
			startBusinessWith(msg.arg1, msg.arg2, extras != null ? extras.getBoolean("bMustComplete") : false);
			resend = false;
			break;
		case 201040:
			handleEvent(msg.arg1, msg.arg2);
			resend = false;
			break;
		case 201060:
			resend = sendPendingRequest(resend);
			break;
		}
		if (resend)
			currentBusiness().onMessage(msg);
		return true;
	}

	/**
	 * Acts on saveMode after a 201070 message: 1 moves to 2 and resumes the saved transaction
	 * type, or shows the root menu if that type is negative; 2 does nothing; permission 0 sends
	 * the operator to sign-in; 4 moves to 0 and reopens the card screen if busy, else the root
	 * menu. Returns false when it acted, so the message is not forwarded, and the incoming resend
	 * otherwise.
	 */
	private boolean resolveNextStep(boolean resend) {
		// Notifies group 6000, copies pendingFlag into state.autoSettle and clears pendingFlag.
		notifyAndSetFlag(106080, false, pendingFlag);

		final int startSaved = 1;
		final int rootMenu = 3;
		final int signIn = 7;
		final int finish = 9;

		int next = -1;
		if (state.saveMode == 1) {
			state.saveMode = 2;
			next = -1 < state.getTransType() ? startSaved : rootMenu;
		} else if (state.saveMode == 2) {
			return resend;
		}
		else if (state.getCurrentPermission() == 0) {
			next = signIn;
		} else if (state.saveMode == 4) {
			state.saveMode = 0;
			next = busy ? finish : rootMenu;
		} else {
			return resend;
		}
		switch (next) {
		case startSaved:
			startBusiness(state.getTransType());
			break;
		case rootMenu:
			showMenu(-1);
			break;
		case signIn:
			resetToIdle();
			break;
		case finish:
			finishBusiness();
			break;
		}
		return false;
	}

	/**
	 * Notifies group 6000 with 106070, stores state.autoSettle in pendingFlag and clears
	 * autoSettle; the message is still forwarded when resend is set.
	 */
	protected boolean sendPendingRequest(boolean resend) {
		notifyAndSetFlag(106070, state.autoSettle, false);
		return resend;
	}

	/**
	 * Handles a button press in menu menuid: leaves card-screen mode, ends save mode 4, then
	 * starts the button's transaction or opens its submenu. An unknown button, or one with
	 * neither, is ignored.
	 */
	private void handleEvent(int menuid, int btnid) {
		busy = false;
		if (state.saveMode == 4)
			state.saveMode = 0;
		MenuEvent e = MenuRegistry.findChild(menuid, btnid);
		if (e != null) {
			if (-1 < e.transType) {
				startBusinessWith(e.transType, e.menuId, false);
			} else if (-1 < e.subMenuId) {
				showScreen(e);
			}
		}
	}

	/**
	 * Back when no flow claims the message: return to the last menu if there is one; otherwise end
	 * an AIDL session in save mode 2; otherwise at permission 1 reopen the card screen when not
	 * busy and not saving; at any other permission restart at sign-in.
	 */
	private void returnToPreviousScreen() {
		if (-1 < menuId)
			showMenu(menuId);
		else if (state.saveMode == 2)
			exitAidl();
		else if (1 == state.getCurrentPermission()) {
			if (state.saveMode == 0 && !busy)
				finishBusiness();
		} else
			resetToIdle();
	}

	private void finishBusiness() {
		busy = true;
		currentBusiness().startCardPayScreen();
	}

	private BusinessFlow currentBusiness() {
		return (null == business) ? EmvFlowRouter.defaultFlow : business;
	}

	/**
	 * Ends a run. The error code is read after the devices close. With HuashiApi idle, the
	 * terminal resets its own screens; otherwise the API caller is told of a failure through
	 * HuashiApi.error or of success through transFinish.
	 */
	public static void reset() {
		Log.d(TAG, "Controller.reset, errorCode = " + state.getErrorCode());
		Log.d(TAG, "In Controller.reset, closeAllDevices");
		closeAllDevices();
		int rst = state.getErrorCode();
		Log.d(TAG, "In Controller.reset, initData");
		if (!HuashiApi.isBusy()) {
			// the user at the terminal is told why the run ended (an API caller hears it from onTransFailed)
			if (rst > 0)
				notifyOutboxHandlers(102040, -1, -1, "sMessage", EnumTransErrCode.getMessage(rst));
			// a bound client (AIDL) gets its answer when the run ends
			if (state.saveMode == 2)
				exitAidl();
			// after an operator's sign-in the root menu of the operator's role comes up
			boolean signIn = state.getTransType() == 135 || state.getTransType() == 136;
			if (signIn && 0 < state.getCurrentPermission())
				showMenu(-1);
			// the next job starts from a cleared record, as HuashiApi.init does for an API caller
			state.resetState();
			// an operator prompt nobody signed in at, or the bank-card pay screen (busy), comes back as a new run
			if (signIn && 0 == state.getCurrentPermission())
				resetToIdle();
			else if (busy)
				instance.finishBusiness();
			return;
		}
		if (rst > 0) {
			Log.d(TAG, "In Controller.reset, CupApi.error");
			HuashiApi.error(rst);
		} else {
			Log.d(TAG, "In Controller.reset, CupApi.transFinish");
			HuashiApi.transFinish();
		}
	}

	/**
	 * Notifies group 2000 with 102060, then ends the bound client's transaction.
	 */
	public static void exitAidl() {
		notifyOutboxHandlers(102060);
		CloudPosPaymentService.exitTrans();
	}

	/**
	 * 103020 goes to group 3000 unless trans flag 8 is set or a settlement was sent, and 107020
	 * always goes to group 7000. A print in progress is marked ended and
	 * EMVFunction.setEMVTermInfo runs.
	 */
	protected static void closeAllDevices() {
		Action.closeAllCards();
		if (!state.isTransFlagSet(8) && !state.settleSent)
			notifyOutboxHandlers(103020);
		notifyOutboxHandlers(107020);
		if (state.printing) {
			state.printing = false;
			EMVFunction.setEMVTermInfo();
		}
	}

	private void notifyAndSetFlag(final int msg_code, boolean pendingFlag, boolean autoSettleFlag) {
		notifyOutboxHandlers(msg_code);
		this.pendingFlag = pendingFlag;
		state.autoSettle = autoSettleFlag;
	}

	/**
	 * Drops save mode and the PIN, then starts transaction 135 with justReturn true; for 135,
	 * startBusinessWith also clears menuId.
	 */
	protected static void resetToIdle() {
		state.saveMode = 0;
		state.setPin("");
		startBusinessWith(135, -1, true);
	}

	public static void startBusiness(int transType) {
		startBusinessWith(transType, -1, false);
	}

	/**
	 * A negative type only clears busy. Otherwise the router's flow for the type becomes business
	 * and menuId is saved so back can return to it, except for 135 and 136, which keep -1; the
	 * flow itself still receives the caller's menuId.
	 */
	protected static void startBusinessWith(final int transType, final int menuId, boolean justReturn) {
		busy = false;
		if (-1 < transType) {
			business = EmvFlowRouter.handlerFor(transType);
			Controller.menuId = menuId;
			if (transType == 135 || transType == 136) {
				Controller.menuId = -1;
			}
			business.start(transType, menuId, justReturn);
		}
	}

	/**
	 * Leaves any running flow. -1 picks the root menu by permission: 132 gives 210, 130 gives 200
	 * and any other value gives 10. An id the registry lacks shows nothing.
	 */
	public static void showMenu(int menuId) {
		business = null;
		busy = false;
		if (menuId == -1) {
			// pick the root menu by the current permission level
			final int per = state.getCurrentPermission();
			menuId = per == 132 ? 210 : per == 130 ? 200
					: 10;
		}
		MenuEvent e = MenuRegistry.findById(menuId);
		if (e != null) {
			showScreen(e);
		}
	}

	/**
	 * Starts Action's timer with 60, remembers the menu for back, and sends 102010 to group 2000
	 * with arg1 3 and the node's bundle.
	 */
	private static void showScreen(MenuEvent e) {
		Action.startTimer(60);
		Controller.menuId = e.menuId; // for cancel/back
		notifyOutboxHandlers(102010, 3, -1, FragmentArgs.menuNodeBundle(e));
	}

	/**
	 * Parallel arrays of 11 entries each: the name at index i labels group handlerIds[i].
	 */
	private static final int[] handlerIds = { 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 9500, 9600 };
	private static final String[] handlerNames = { "Ctlr", "UI", "Ppd", "MSR", "Emv", "Tmr", "DC", "Clk", "Prtr", "Bsns", "Idle" };

	/**
	 * Names the looper thread; a group not in handlerIds gives "other".
	 */
	private static final String handlerName(final int msgwhat) {
		final int idx = ArrayUtil.indexOf(msgwhat, handlerIds);
		return idx < 0 ? "other" : handlerNames[idx];
	}

	/**
	 * add an entry to the list of available destinations of outbox messages
	 */
	public final void addOutboxHandler(Callback callback, final int msgwhat) {
		// Only the first registration creates the thread, named after its group (Ctlr for the
		// controller's 1000 in initOnce). Every later handler added this way shares that looper,
		// so their callbacks run one at a time on it.
		if (outboxLooper == null) {
			HandlerThread thread = new HandlerThread(handlerName(msgwhat));
			thread.start();
			outboxLooper = thread.getLooper();
		}
		addOutboxHandler(outboxLooper, callback, msgwhat);
	}

	/**
	 * add an entry to the list of available destinations of outbox messages
	 */
	public final static synchronized void addOutboxHandler(Looper l, Callback callback, final int msgwhat) {
		// Duplicates are not checked, so adding the same callback twice makes it receive each
		// message twice.
		outboxHandlers.add(new CallbackHandler(l, callback, msgwhat));
	}

	/**
	 * remove an entry from the list of available destinations of outbox messages
	 */
	public static final synchronized void removeOutboxHandler(Callback callback) {
		// Matches by reference and removes every entry for the callback.
		for (Iterator iter = outboxHandlers.iterator(); iter.hasNext();) {
			CallbackHandler handler = (CallbackHandler) iter.next();
			if (handler.callback == callback)
				iter.remove();
		}
	}

	public static final void notifyOutboxHandlers(final int msgwhat) {
		notifyOutboxHandlers(msgwhat, -1, -1, (Bundle) null);
	}

	public static final void notifyOutboxHandlers(final int msgwhat, final int arg1) {
		notifyOutboxHandlers(msgwhat, arg1, -1, (Bundle) null);
	}

	public static final void notifyOutboxHandlers(final int msgwhat, final int arg1, final int arg2) {
		notifyOutboxHandlers(msgwhat, arg1, arg2, (Bundle) null);
	}

	public static final void notifyOutboxHandlers(final int msgwhat, Bundle data) {
		notifyOutboxHandlers(msgwhat, -1, -1, data);
	}

	/**
	 * Builds the bundle from the object arguments with AmountFormatter.toBundle, as reset does
	 * with a key and message pair.
	 */
	public static final void notifyOutboxHandlers(final int msgwhat, int arg1, int arg2, Object... objects) {
		notifyOutboxHandlers(msgwhat, arg1, arg2, AmountFormatter.toBundle(objects));
	}

	/**
	 * Synchronized with add and remove, so the list does not change during the walk. Each matching
	 * handler gets its own Message carrying the same bundle.
	 */
	public static final synchronized void notifyOutboxHandlers(final int msgwhat, final int arg1, final int arg2,
			final Bundle data) {
		if (outboxHandlers.isEmpty()) {
			return;
		}
		// handlers are registered per group: the hundreds of the lower four digits
		final int group = msgwhat % 10000 / 100 * 100;
		CallbackHandler handler;
		for (Iterator iter = outboxHandlers.iterator(); iter.hasNext();) {
			handler = (CallbackHandler) iter.next();
			// Example: 201070 % 10000 is 1070, and /100*100 gives 1000, which reaches the
			// controller; 102010 gives 2000 and 601010 gives 1000. A handler registered at 1000000
			// receives every message.
			if (handler.messageWhat == group || handler.messageWhat == 1000000) {
				Message.obtain(handler, msgwhat, arg1, arg2, data).sendToTarget();
			}
		}
	}

	/**
	 * A cached pool reuses idle threads and makes new ones when none are free, so tasks passed to
	 * run do not queue behind each other.
	 */
	public static ExecutorService threadPool = Executors.newCachedThreadPool();

	/**
	 * @see java.util.concurrent.ExecutorService#execute
	 */
	public static void run(Runnable r) {
		threadPool.execute(r);
	}
}
