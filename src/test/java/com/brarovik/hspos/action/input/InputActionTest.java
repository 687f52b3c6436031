/*
 * Runs input steps as ActionRegistry supplies them, each started by id on a plain BusinessFlow
 * after the application's transaction type is set, since one id acts by type (2270 feeds sign-in
 * under 135 and password change under 212). Text goes in as "sValue" and amounts as "lValue" in a
 * bundle, and a refusal is read back from the "sError" extra the step leaves on the flow. Probe
 * subclasses InputAction only so the test can reach appState from this package. The totals test
 * listens on the controller's outbox for the screens the step posts.
 */
package com.brarovik.hspos.action.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brarovik.hspos.action.Action;
import com.brarovik.hspos.action.ActionRegistry;
import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.db.Operator;
import com.brarovik.hspos.db.Trans;
import com.brarovik.hspos.emv.BusinessFlow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The input steps as the registry hands them to a flow: operator sign-in, password change, amount
 * limits, optional entries.
 */
@RunWith(RobolectricTestRunner.class)
public class InputActionTest {
	/**
	 * One flow for all steps of a test, so the shown error is whichever step refused last.
	 */
	private final BusinessFlow flow = new BusinessFlow();

	/** The application object the steps work on. */
	static class Probe extends InputAction {
		static PosApplication app() {
			return appState;
		}
	}

	/**
	 * Read once per test; every started step works on this same object.
	 */
	private final PosApplication app = Probe.app();

	/**
	 * The type is set before lookup and onCreate, so the step sees it from its first call.
	 */
	private Action start(int id, int transType) {
		app.setTransType(transType);
		Action action = ActionRegistry.findAction(id);
		action.onCreate(flow);
		return action;
	}

	private int enter(Action action, String text) {
		Bundle bundle = new Bundle();
		bundle.putString("sValue", text);
		return action.onEnter(bundle);
	}

	/**
	 * Amounts are in fen: 50000 is 500.00.
	 */
	private int enterAmount(Action action, long fen) {
		Bundle bundle = new Bundle();
		bundle.putLong("lValue", fen);
		return action.onEnter(bundle);
	}

	/**
	 * The text stays on the flow until a later refusal replaces it.
	 */
	private String shownError() {
		return flow.getExtras().getString("sError");
	}

	@Test
	public void operatorSignInChecksNumberAndPassword() {
		// The operator list is reloaded after the insert so sign-in can find operator 01.
		app.operatorDao.insert(new Operator("01", "1234"));
		app.operators = app.operatorDao.loadAll(false);

		// Unknown 05 returns 0 with the not-found text; 00 and 99 are checked against settings 7
		// and 9 and give permissions 130 and 132.
		assertEquals(0, enter(start(2270, 135), "05"));
		assertEquals("操作员不存在", shownError());
		assertEquals(3, enter(start(2270, 135), "00")); // supervisor: password in setting 7
		Action password = start(2310, 135);
		assertEquals(0, enter(password, "111111"));
		assertEquals("密码错", shownError());
		assertEquals(3, enter(password, app.terminalParams.getString(7)));
		assertEquals(130, app.getCurrentPermission());

		assertEquals(3, enter(start(2270, 135), "99")); // system administrator: setting 9
		assertEquals(3, enter(start(2310, 135), app.terminalParams.getString(9)));
		assertEquals(132, app.getCurrentPermission());

		// Operator 01 is checked against its stored 1234: a wrong password returns 0, the right
		// one makes 01 current with permission 1.
		assertEquals(3, enter(start(2270, 135), "01"));
		assertEquals(0, enter(start(2310, 135), "4321"));
		assertEquals(3, enter(start(2310, 135), "1234"));
		assertEquals("01", app.getPin());
		assertEquals(1, app.getCurrentPermission());
	}

	@Test
	public void operatorPasswordChangeNeedsOldPasswordAndMatchingConfirm() {
		app.operatorDao.insert(new Operator("02", "1111"));
		app.operators = app.operatorDao.loadAll(false);
		app.trans.setTransType(212);

		assertEquals(3, enter(start(2270, 212), "02"));
		// The old password must match first; a confirmation that differs returns 2, and after a
		// matching pair verifyPassword returns null for the new one.
		assertEquals(0, enter(start(2300, 212), "2222"));
		assertEquals("密码错", shownError());
		assertEquals(3, enter(start(2300, 212), "1111"));
		assertEquals(3, enter(start(2280, 212), "5678"));
		assertEquals(2, enter(start(2290, 212), "5679")); // back to the new password
		assertEquals("两次密码输入不一致", shownError());
		assertEquals(3, enter(start(2280, 212), "5678"));
		assertEquals(3, enter(start(2290, 212), "5678"));
		assertNull(app.verifyPassword("02", "5678"));
	}

	@Test
	public void amountStepsKeepTheirLimits() {
		// With the refund cap at 50000, exactly 50000 passes with 3 and 50001 ends with 5 and
		// RefundOverLimit.
		app.terminalParams.setInt(15, 50000); // refund cap
		Action amount = start(11, 3);
		assertEquals(3, enterAmount(amount, 50000));
		assertEquals(5, enterAmount(amount, 50001));
		assertEquals(EnumTransErrCode.RefundOverLimit.getCode(), app.getErrorCode());

		// Tip cap as a percentage of the original: 15 % of 10000 is 1500, so 1501 is refused with
		// 0 and 1500 is stored.
		app.terminalParams.setInt(21, 15); // tip: 15 % of the original amount
		app.trans.setOrigAmount(10000);
		Action tip = start(2450, 10);
		assertEquals(0, enterAmount(tip, 1501));
		assertEquals(3, enterAmount(tip, 1500));
		assertEquals(1500, app.trans.getTipAmount());
	}

	@Test
	public void optionalEntryMayBeLeftEmpty() {
		// Empty input passes with 3 and keeps the record's mobile; seven digits return 4 without
		// storing, eleven digits are stored.
		Action mobile = start(2260, 26); // mail order: the mobile number is optional
		String none = app.trans.getMobileNumber();
		assertEquals(3, enter(mobile, ""));
		assertEquals(4, enter(mobile, "1380013"));
		assertEquals(none, app.trans.getMobileNumber());
		assertEquals(3, enter(mobile, "13800138000"));
		assertEquals("13800138000", app.trans.getMobileNumber());
	}

	@Test
	public void totalsQueryShowsTheBatchAndAnEmptyBatchIsNotSettled() {
		final List<Message> shown = new ArrayList<>();
		// Messages are copied with Message.obtain because a handled Message is recycled after
		// dispatch.
		Controller.addOutboxHandler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				shown.add(Message.obtain(msg));
				return true;
			}
		}, 2000);
		// Type 145 shows the batch totals; type 59 with no rows gives a toast instead of settling.
		start(14, 145);
		start(14, 59);
		// Posted messages are delivered only when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, shown.size()); // one screen, one toast
		Bundle totals = (Bundle) shown.get(0).obj;
		assertEquals(102010, shown.get(0).what);
		assertEquals("内卡借记:", totals.getString("sLine1"));
		// Zero count and 0.00 because no rows were saved in this test.
		assertEquals("笔数: 000, 金额: 0.00", totals.getString("sLine2"));
		assertEquals(102040, shown.get(1).what);
		assertEquals("终端内没有交易流水", ((Bundle) shown.get(1).obj).getString("sMessage"));
	}

	@Test
	public void promotionPhoneIsStoredOnTheNewRowOnly() {
		app.terminalParams.setSecondarySwitch(52, true);
		app.terminalParams.setSecondarySwitch(54, true);
		Trans sale = new Trans();
		sale.setTrace(11);
		sale.setTransType(1);
		app.transDao.insert(sale);
		// a void: the live record is read from the sale, then stored under its own trace
		app.transDao.findTrans(11, (byte) 1, (byte) -1, app.trans);
		// The copied sale gets trace 12 and type 13 and is inserted as its own row, so both rows
		// exist before step 2400 runs.
		app.trans.setTrace(12);
		app.trans.setTransType(13);
		app.transDao.insert(app.trans);

		// Only row 12 receives the number; row 11 keeps type 1 and an empty signing mobile.
		assertEquals(3, enter(start(2400, 13), "13800138000"));
		Trans row = new Trans();
		app.transDao.findTrans(12, (byte) 13, (byte) -1, row);
		assertEquals("13800138000", row.getSignMobile());
		app.transDao.findTrans(11, (byte) 1, (byte) -1, row);
		assertEquals(1, row.getTransType());
		assertEquals("", row.getSignMobile());
	}
}
