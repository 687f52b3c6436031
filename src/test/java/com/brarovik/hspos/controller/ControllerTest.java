/*
 * Drives Controller through its static message bus and records each screen the controller asks
 * for. A main-looper callback registered for group 2000 copies the Bundle of every 102010 message.
 * The test sends sign-in and menu messages in order and reads the screens back oldest first, so
 * each input waits for the screen before it.
 */
package com.brarovik.hspos.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brarovik.hspos.R;
import com.brarovik.hspos.bank.PosApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The controller's start and menu moves, through its messages, with a screen (group 2000) on the
 * main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
	private final List<Bundle> screens = new ArrayList<>();

	@Test
	public void startSignsInToTheRootMenuAndBackReturnsToTheParentMenu() throws Exception {
		Controller.addOutboxHandler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 102010)
					screens.add(new Bundle((Bundle) msg.obj));
				return true;
			}
		}, 2000);

		// MainActivity.onResume with nobody signed in
		Controller.notifyOutboxHandlers(201070);
		assertEquals("OperatorNumberAction", nextScreen().getString("sTag"));
		assertEquals(135, Controller.business.getTransType());

		// the system administrator signs in and gets the parameter menu
		PosApplication.getInstance().terminalParams.setString(9, "12345678");
		enter("99");
		assertEquals("OperatorPasswordAction", nextScreen().getString("sTag"));
		enter("12345678");
		assertEquals(210, nextScreen().getInt("iMenuNodeId"));

		// a submenu, then Back
		Controller.notifyOutboxHandlers(201040, 210, R.id.bParam_Trans);
		assertEquals(214, nextScreen().getInt("iMenuNodeId"));
		Controller.notifyOutboxHandlers(201030);
		assertEquals(210, nextScreen().getInt("iMenuNodeId"));
	}

	/**
	 * Sends a typed value under the key sValue with message 201020.
	 */
	private static void enter(String value) {
		Bundle b = new Bundle();
		b.putString("sValue", value);
		Controller.notifyOutboxHandlers(201020, b);
	}

	/**
	 * Idles the main looper with 10 ms sleeps, at most 500 rounds or about five seconds, until a
	 * screen arrives, then removes and returns the oldest.
	 */
	private Bundle nextScreen() throws InterruptedException {
		for (int i = 0; i < 500 && screens.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (screens.isEmpty())
				Thread.sleep(10);
		}
		assertFalse("no screen shown", screens.isEmpty());
		return screens.remove(0);
	}
}
