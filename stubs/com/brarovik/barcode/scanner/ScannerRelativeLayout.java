// Stand-in for the vendor's camera barcode scanner view: no camera here, so while scanning it reads a code from a file and types it, as the scanner does, to the view's key listener.
package com.brarovik.barcode.scanner;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Between startScan and stopScan or onPause it watches the file named by the system property
 * hspos.scanner.in (default hspos-scanner.txt in java.io.tmpdir), one code a line, and reads the
 * first line (consuming it); the code goes to the OnKeyListener as its keys and Enter, and the scan ends.
 */
public class ScannerRelativeLayout extends RelativeLayout {
	private static final String TAG = "Scanner";
	private OnKeyListener listener;
	private volatile Thread scanning;

	public ScannerRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnKeyListener(OnKeyListener l) {
		super.setOnKeyListener(l);
		listener = l;
	}

	public void onResume() {
		Log.d(TAG, "resume");
	}

	public void onPause() {
		Log.d(TAG, "pause");
		scanning = null;
	}

	public void startScan() {
		Log.d(TAG, "start scan");
		Thread t = new Thread(this::scan, "scanner");
		t.setDaemon(true);
		scanning = t;
		t.start();
	}

	public void stopScan() {
		Log.d(TAG, "stop scan");
		scanning = null;
	}

	private void scan() {
		while (scanning == Thread.currentThread()) {
			String code = nextCode();
			if (code != null) {
				Log.i(TAG, "read: " + code);
				post(() -> type(code));
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void type(String code) {
		for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray())) {
			key(e);
		}
		long now = SystemClock.uptimeMillis();
		key(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
		key(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
	}

	private void key(KeyEvent e) {
		if (listener != null) {
			listener.onKey(this, e.getKeyCode(), e);
		}
	}

	private static synchronized String nextCode() {
		File file = new File(System.getProperty("hspos.scanner.in",
				new File(System.getProperty("java.io.tmpdir"), "hspos-scanner.txt").getPath()));
		try {
			if (!file.isFile()) {
				return null;
			}
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			lines.removeIf(l -> l.trim().isEmpty());
			if (lines.isEmpty()) {
				return null;
			}
			String code = lines.remove(0).trim();
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
			return code;
		} catch (Exception e) {
			Log.e(TAG, "scan file " + file, e);
			return null;
		}
	}
}
