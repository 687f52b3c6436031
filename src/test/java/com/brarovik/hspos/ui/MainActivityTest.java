/*
 * Drives MainActivity under Robolectric through operator sign-in, a menu button and Back. It
 * watches both the view tree and the messages the screens hand to the controller. Work done off
 * the main thread reaches the screens through the main looper. Each wait therefore idles that
 * looper and sleeps in a loop until the wanted view text or message code appears, and fails after
 * 500 rounds.
 */
package com.brarovik.hspos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brarovik.hspos.R;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.controller.Controller;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The screens as a user works them: the sign-in entry started by onResume, typed values sent with
 * Enter, the root menu, a menu button that opens its submenu, and Back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Holds copies of each outgoing message, because the looper recycles the original after
	 * handling it.
	 */
	private final List<Message> sent = new ArrayList<>();
	private MainActivity activity;

	@Test
	public void signInThenMenuButtonsAndBack() throws Exception {
		// what the screens send to the controller (group 1000), besides the controller itself
		Controller.addOutboxHandler(Looper.getMainLooper(), msg -> sent.add(Message.obtain(msg)), 1000);
		// Terminal parameter 9 holds the same digits that the password step types below.
		PosApplication.getInstance().terminalParams.setString(9, "12345678");
		// setup() runs create, start and resume, and onResume starts the sign-in entry.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		waitFor(R.id.input, "请输入操作员号:");
		type("99");
		// Message 201020 carries an entered value in a Bundle under the key sValue.
		Message enter = waitSent(201020);
		assertEquals("99", ((Bundle) enter.obj).getString("sValue"));

		waitFor(R.id.input, "请输入操作员密码:");
		type("12345678");
		waitFor(R.id.bParam_Trans, "交易管理设置");
		activity.findViewById(R.id.bParam_Trans).performClick();
		// A menu press is message 201040, with 210 in arg1 and the button's view id in arg2.
		Message press = waitSent(201040);
		assertEquals(210, press.arg1);
		assertEquals(R.id.bParam_Trans, press.arg2);
		waitFor(R.id.bTransParam_TransOnOff, "交易开关控制");

		key(KeyEvent.KEYCODE_BACK);
		waitSent(201030);
		waitFor(R.id.bParam_Trans, "交易管理设置");
	}

	private void type(String text) {
		((EditText) activity.findViewById(R.id.input)).setText(text);
		key(KeyEvent.KEYCODE_ENTER);
	}

	private void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** Waits until the view is shown on a screen that holds the text. */
	private void waitFor(int id, String text) throws InterruptedException {
		// Up to 500 rounds with a 10 ms sleep each, roughly five seconds plus the time spent
		// idling.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			View v = activity.findViewById(id);
			// screenText also collects the text of hidden views, so isShown is what confirms the
			// view is on screen.
			if (v != null && v.isShown() && screenText(activity.findViewById(R.id.container)).contains(text))
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("not shown: " + text + " in " + screenText(activity.findViewById(R.id.container)));
	}

	private Message waitSent(int what) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : sent)
				if (m.what == what) {
					// Clearing every message, not just the match, means the next wait sees only
					// messages sent after this point.
					sent.clear();
					return m;
				}
			Thread.sleep(10);
		}
		throw new AssertionError("not sent: " + what);
	}

	private static String screenText(View v) {
		StringBuilder sb = new StringBuilder();
		// Button and EditText are TextViews too, so their labels and typed text are included.
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				sb.append(screenText(((android.view.ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
