/*
 * Hosts the transaction screens and links them to the Controller. It registers itself for
 * Controller messages on the main looper, and handleMessage turns each message into a UI action:
 * show a screen by index, pass new data to the shown screen, show a toast, show a two-button
 * confirmation dialog, or move the task to the back. In the other direction, lifecycle steps and
 * the terminal's keys go to the Controller as notifications. Screens are created on first use and
 * kept for reuse, and currentFragment tracks the container so that keys and updates reach the
 * screen on view.
 */
package com.brarovik.hspos.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.brarovik.hspos.R;
import com.brarovik.hspos.bank.DefaultBytes;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.controller.ControllerProtocol;
import com.brarovik.hspos.ui.fragment.BaseFragment;
import com.brarovik.hspos.ui.fragment.EditFragment;
import com.brarovik.hspos.ui.fragment.ImageFragment;
import com.brarovik.hspos.ui.fragment.InputFragment;
import com.brarovik.hspos.ui.fragment.KeyFragment;
import com.brarovik.hspos.ui.fragment.MenuFragment;
import com.brarovik.hspos.ui.fragment.PinPadFragment;
import com.brarovik.hspos.ui.fragment.ReceiptFragment;
import com.brarovik.hspos.ui.fragment.ScanFragment;

/**
 * 主交易界面
 * 
 */
public class MainActivity extends Activity
		implements FragmentManager.OnBackStackChangedListener, Handler.Callback,
		ControllerProtocol, DefaultBytes {
	private static final String TAG = MainActivity.class.getSimpleName();
	protected static final PosApplication appState = PosApplication.getInstance();
	private BaseFragment currentFragment = null;
	private int currentIndex = -1;
	private TextView titleView = null;
	/**
	 * The order gives each screen its index in message 102010: for example arg1 = 3 shows
	 * MenuFragment and 7 shows ImageFragment.
	 */
	private Class[] fragmentClasses = { InputFragment.class, EditFragment.class, PinPadFragment.class,
			MenuFragment.class, KeyFragment.class, ReceiptFragment.class,
			ScanFragment.class, ImageFragment.class,
	};
	private BaseFragment fragments[] = new BaseFragment[fragmentClasses.length];
	private AlertDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		titleView = (TextView) findViewById(R.id.title);
		getFragmentManager().addOnBackStackChangedListener(this);
		Controller.addOutboxHandler(Looper.getMainLooper(), this, 2000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Controller.notifyOutboxHandlers(201070);
	}

	@Override
	protected void onPause() {
		Controller.notifyOutboxHandlers(201060);
		super.onPause();
	}

	@Override
	protected void onStop() {
		Controller.notifyOutboxHandlers(201062);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Controller.removeOutboxHandler(this);
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message msg) {
		Bundle data = (Bundle) msg.obj;
		Log.d(TAG, "UI Received message: " + msg);
		switch (msg.what) {
		case 102010:
			// An arg1 outside the fragment table is ignored instead of indexing past the array.
			if (0 <= msg.arg1 && msg.arg1 < fragments.length)
				showFragment(msg.arg1, data);
			break;
		case 102020:
			if (currentFragment != null)
				currentFragment.update(data);
			break;
		case 102040:
			Toast.makeText(this, data.getString("sMessage"), Toast.LENGTH_SHORT).show();
			break;
		case 102050:
			if (dialog != null)
				dialog.dismiss();
			// The dialog cannot be cancelled, so it needs an answer. Each button reports as
			// 201099, with 1 for confirm and 0 for cancel; a dialog still open is dismissed first.
			dialog = new AlertDialog.Builder(this).setTitle(data.getString("sTitle"))
					.setMessage(data.getString("sMessage")).setCancelable(false)
					.setPositiveButton("确认", (d, which) -> Controller.notifyOutboxHandlers(201099, 1))
					.setNegativeButton("取消", (d, which) -> Controller.notifyOutboxHandlers(201099, 0)).show();
			break;
		case 102060:
			// the transaction an app asked for is over: that app comes back to the front
			moveTaskToBack(true);
			break;
		}
		return true;
	}

	private void showFragment(int index, Bundle data) {
		BaseFragment f = fragments[index];
		if (f == null) {
			try {
				// If the class cannot be instantiated, the error is logged and the current screen
				// stays as it is.
				f = fragments[index] = (BaseFragment) fragmentClasses[index].newInstance();
			} catch (Exception e) {
				Log.e(TAG, "cannot create " + fragmentClasses[index], e);
				return;
			}
		}
		// The data is handed over before the transaction, so a new fragment shows it from
		// onCreateView and one already on view redraws at once.
		f.setBundle(data);
		if (data != null && data.containsKey("sTitle"))
			titleView.setText(data.getString("sTitle"));
		// Showing the current screen again only refreshes its data and makes no fragment
		// transaction.
		if (f != currentFragment) {
			currentFragment = f;
			currentIndex = index;
			// commitAllowingStateLoss lets a 102010 that arrives after the activity's state was
			// saved still switch screens instead of throwing.
			getFragmentManager().beginTransaction().replace(R.id.container, f).commitAllowingStateLoss();
		}
	}

	@Override
	public void onBackStackChanged() {
		// A fragment not found in the cache leaves both current fields unchanged.
		Fragment f = getFragmentManager().findFragmentById(R.id.container);
		for (int i = 0; i < fragments.length; i++) {
			if (f != null && fragments[i] == f) {
				currentFragment = fragments[i];
				currentIndex = i;
			}
		}
	}

	/**
	 * Enter, Escape and Back are the terminal's keys for the screen, not for the entry field that
	 * has the focus.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_ESCAPE:
		case KeyEvent.KEYCODE_BACK:
			// Only the first down event is passed on, so a held key acts once. Every event of
			// these keys is consumed and never passed to the focused field.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
				onKeyDown(event.getKeyCode(), event);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the dialog shows, Enter and Escape press its buttons instead of reaching the
		// screen; Back is still sent to the Controller.
		if (dialog != null && dialog.isShowing()
				&& (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
			dialog.getButton(keyCode == KeyEvent.KEYCODE_ENTER ? AlertDialog.BUTTON_POSITIVE
					: AlertDialog.BUTTON_NEGATIVE).performClick();
			return true;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Controller.notifyOutboxHandlers(201030);
			break;
		case KeyEvent.KEYCODE_DEL:
			Controller.notifyOutboxHandlers(201080);
			break;
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_ESCAPE:
			// Enter and Escape reach the screen as KEYCODE_DONE and KEYCODE_CANCEL, the codes its
			// onKey handles.
			if (currentFragment != null)
				currentFragment.onKey(keyCode == KeyEvent.KEYCODE_ENTER ? Keyboard.KEYCODE_DONE : Keyboard.KEYCODE_CANCEL, null);
			break;
		default:
			// Any other key goes to the Controller with its Unicode character, which is 0 for keys
			// that have none.
			Controller.notifyOutboxHandlers(201090, event.getUnicodeChar());
			break;
		}
		return true;
	}
}
