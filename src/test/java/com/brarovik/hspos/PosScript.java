package com.brarovik.hspos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric as Android does (the manifest's application class, then
 * MainActivity through its lifecycle) and plays a user's script, named by -Dscript, one step a line:
 * click &lt;view id name&gt;, type &lt;text&gt; (on the PIN pad when no text field is shown), enter, cancel, back, key &lt;digit&gt;,
 * swipe &lt;track2&gt; [&lt;track3&gt;], insert &lt;card&gt;, tap &lt;card&gt; (a chip card as TAG=HEX words; error, many), remove,
 * scan &lt;code&gt; (the camera scanner reads it), pay (the customer's phone pays the QR code shown), wait &lt;ms&gt;,
 * aidl &lt;method&gt; &lt;json&gt;. After each step it prints the screen's visible text; at the end, what was
 * printed. It plays the user's and the host's part only.
 */
@RunWith(RobolectricTestRunner.class)
public class PosScript {
	private static final String PKG = "com.brarovik.hspos";
	private Activity activity;
	private ActivityController<? extends Activity> controller;
	private String lastScreen = "";
	private int pinpadShown;
	private final List<Thread> calls = new ArrayList<>();
	private final StringBuffer out = new StringBuffer();
	private File swipes, chips, printed, codes;

	@Test
	public void run() throws Exception {
		String script = System.getProperty("script");
		if (script == null) {
			throw new IllegalArgumentException("name the script with -Dscript=<file>");
		}
		play(Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8).toArray(new String[0]));
	}

	/** Starts the app and plays the steps; returns all it printed (the screens, replies and what was printed). */
	public String play(String... lines) throws Exception {
		if (start()) {
			steps(lines);
			for (Thread t : calls) {
				t.join(5000);
			}
		}
		say("---- printed ----\n" + printed());
		return out.toString();
	}

	/** Starts the host stand-in, then the app as Android does; false when MainActivity did not start. */
	public boolean start() throws Exception {
		swipes = File.createTempFile("hspos-msr", ".txt");
		chips = File.createTempFile("hspos-icc", ".txt");
		printed = File.createTempFile("hspos-printer", ".txt");
		System.setProperty("hspos.msr.in", swipes.getPath());
		System.setProperty("hspos.icc.in", chips.getPath());
		System.setProperty("hspos.printer.out", printed.getPath());
		codes = File.createTempFile("hspos-scanner", ".txt");
		System.setProperty("hspos.scanner.in", codes.getPath());
		Application app = RuntimeEnvironment.getApplication();
		say("application: " + app.getClass().getName());
		startHost(app);
		try {
			Class<? extends Activity> main = Class.forName(PKG + ".ui.MainActivity").asSubclass(Activity.class);
			controller = Robolectric.buildActivity(main);
			activity = controller.get();
			controller.setup();
		} catch (Throwable e) {
			say("MainActivity did not start: " + rootCause(e));
			return false;
		}
		settle(1500);
		show();
		return true;
	}

	/** Plays the steps on the running app; returns what they showed. */
	public String steps(String... lines) {
		int from = out.length();
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			say("> " + line);
			try {
				step(line, swipes);
			} catch (Throwable e) {
				say("step failed: " + rootCause(e));
			}
			show();
		}
		return out.substring(from);
	}

	/**
	 * Starts the app and plays the usual opening: the supervisor (00, 123456) adds operator 01 (0000), who
	 * signs in; the terminal signs in with the host; the main menu is shown. Returns what it showed.
	 */
	public String startSignedIn() throws Exception {
		if (!start()) {
			throw new AssertionError(out.toString());
		}
		return steps("type 00", "enter", "type 123456", "enter", "click bOperManage_AddOper", "type 01", "enter",
				"type 0000", "enter", "type 0000", "enter", "back", "back", "back", "type 01", "enter",
				"type 0000", "enter", "click bMain_Manage", "click bManage_Login", "click bLogin_POSLogin",
				"wait 2000", "back", "back", "back", "back");
	}

	/** What the printer stand-in has printed so far. */
	public String printed() throws Exception {
		return new String(Files.readAllBytes(printed.toPath()), StandardCharsets.UTF_8).trim();
	}

	private void step(String line, File swipes) throws Exception {
		String[] w = line.split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		switch (w[0]) {
		case "click":
			View v = activity.findViewById(activity.getResources().getIdentifier(arg, "id", PKG));
			if (v == null) {
				throw new IllegalStateException("no view " + arg + " on the screen");
			}
			v.performClick();
			settle(800);
			break;
		case "type":
			View focus = activity.getCurrentFocus();
			EditText edit = focus instanceof EditText ? (EditText) focus : firstEdit(activity.getWindow().getDecorView());
			if (edit == null) {
				// no text field: the digits are typed on the PIN pad (its stand-in reads them)
				System.setProperty("hspos.pinpad.pin", arg);
				say("(typed on the PIN pad)");
				break;
			}
			edit.setText(arg);
			settle(300);
			break;
		case "enter":
			key(KeyEvent.KEYCODE_ENTER);
			break;
		case "cancel":
			key(KeyEvent.KEYCODE_ESCAPE);
			break;
		case "back":
			key(KeyEvent.KEYCODE_BACK);
			break;
		case "key":
			key(KeyEvent.KEYCODE_0 + Integer.parseInt(arg));
			break;
		case "swipe":
			Files.write(swipes.toPath(), (arg + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			settle(1500);
			break;
		case "scan":
			Files.write(codes.toPath(), (arg + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			settle(1500);
			break;
		case "pay":
			View qr = activity.findViewById(activity.getResources().getIdentifier("image", "id", PKG));
			if (qr == null || !qr.isShown() || !(((ImageView) qr).getDrawable() instanceof BitmapDrawable)) {
				throw new IllegalStateException("no QR code on the screen");
			}
			Bitmap image = ((BitmapDrawable) ((ImageView) qr).getDrawable()).getBitmap();
			say("(the customer's phone paid code " + Class.forName(PKG + ".host.CustomerPhone")
					.getMethod("pay", Bitmap.class).invoke(null, image) + ")");
			break;
		case "insert":
		case "tap":
		case "remove":
			String card = w[0].equals("remove") ? "remove" : (w[0].equals("insert") ? "contact " : "contactless ") + arg;
			Files.write(chips.toPath(), (card + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			settle(1500);
			break;
		case "wait":
			settle(Long.parseLong(arg));
			break;
		case "aidl":
			aidl(arg);
			break;
		default:
			throw new IllegalArgumentException("unknown step " + w[0]);
		}
	}

	private void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		settle(800);
	}

	/** Binds the payment service as another app does and calls one ICloudPay method on its own thread. */
	private void aidl(String arg) throws Exception {
		String[] w = arg.split("\\s+", 2);
		String json = w.length > 1 ? w[1] : "{}";
		Class<? extends Service> cls = Class.forName(PKG + ".CloudPosPaymentClient.aidl.CloudPosPaymentService")
				.asSubclass(Service.class);
		Intent intent = new Intent(PKG + ".CloudPosPaymentService").setPackage(PKG);
		IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
		Object pay = Class.forName(PKG + ".CloudPosPaymentClient.aidl.ICloudPay$Stub")
				.getMethod("asInterface", IBinder.class).invoke(null, binder);
		Method m = Class.forName(PKG + ".CloudPosPaymentClient.aidl.ICloudPay").getMethod(w[0], String.class);
		Thread t = new Thread(() -> {
			try {
				say("aidl " + w[0] + " replied: " + m.invoke(pay, json));
			} catch (Throwable e) {
				say("aidl " + w[0] + " failed: " + rootCause(e));
			}
		});
		calls.add(t);
		t.start();
		settle(1500);
	}

	/**
	 * Lets the main looper and the app's own threads run: at least ms milliseconds, then until the
	 * screen has stayed the same for a second (at most ten seconds more).
	 */
	private void settle(long ms) {
		long start = System.currentTimeMillis();
		long changed = start;
		String seen = screenText();
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// the app starting its own activity (the payment service does): hand it the intent as Android does
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null && controller != null) {
				controller.pause().newIntent(started).resume();
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
			long now = System.currentTimeMillis();
			String text = screenText();
			if (!text.equals(seen)) {
				seen = text;
				changed = now;
			}
			if (now - start >= ms && (now - changed >= 1000 || now - start >= ms + 10000)) {
				break;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String screenText() {
		StringBuilder sb = new StringBuilder();
		if (activity != null) {
			texts(activity.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private void show() {
		StringBuilder sb = new StringBuilder(screenText());
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			sb.append("[dialog] ");
			if (d instanceof AlertDialog) {
				texts(d.getWindow().getDecorView(), sb);
			}
		}
		// the PIN pad's display (its stand-in logs each row it is given)
		List<ShadowLog.LogItem> pinpad = ShadowLog.getLogsForTag("PinPad");
		for (; pinpadShown < pinpad.size(); pinpadShown++) {
			if (pinpad.get(pinpadShown).msg.startsWith("row ")) {
				sb.append("[pinpad] ").append(pinpad.get(pinpadShown).msg.substring(7).trim()).append('\n');
			}
		}
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null) {
			sb.append("[toast] ").append(toast).append('\n');
			ShadowToast.reset();
		}
		String screen = sb.toString();
		if (!screen.equals(lastScreen)) {
			say("---- screen ----\n" + screen.trim());
			lastScreen = screen;
		}
	}

	private static void texts(View v, StringBuilder sb) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				String id = v.getId() > 0 ? idName(v) : "";
				sb.append(id.isEmpty() ? "" : "[" + id + "] ").append(t).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), sb);
			}
		}
	}

	private static String idName(View v) {
		try {
			String name = v.getResources().getResourceName(v.getId());
			return name.startsWith(PKG + ":") ? name.substring(name.indexOf('/') + 1) : "";
		} catch (Exception e) {
			return "";
		}
	}

	private static EditText firstEdit(View v) {
		if (v instanceof EditText && v.isShown()) {
			return (EditText) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				EditText e = firstEdit(g.getChildAt(i));
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}

	/** Starts the bank's host stand-in and points the terminal's host settings (3 IP, 18 port) at it. */
	private void startHost(Application app) {
		try {
			int port = (Integer) Class.forName(PKG + ".host.HostStandIn").getMethod("start").invoke(null);
			Object settings = app.getClass().getField("terminalParams").get(app);
			settings.getClass().getMethod("setString", int.class, String.class).invoke(settings, 3, "127.0.0.1");
			settings.getClass().getMethod("setInt", int.class, int.class).invoke(settings, 18, port);
			say("host stand-in listening on 127.0.0.1:" + port);
		} catch (Throwable e) {
			say("host stand-in not started: " + rootCause(e));
		}
	}

	private static String rootCause(Throwable e) {
		while (e.getCause() != null) {
			e = e.getCause();
		}
		return e.toString();
	}

	private synchronized void say(String s) {
		System.out.println(s);
		out.append(s).append('\n');
	}
}
