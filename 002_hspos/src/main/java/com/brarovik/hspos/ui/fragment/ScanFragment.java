package com.brarovik.hspos.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;

import com.brarovik.barcode.scanner.ScannerRelativeLayout;
import com.brarovik.hspos.R;
import com.brarovik.hspos.controller.Controller;

public class ScanFragment extends ScreenFragment implements OnKeyListener {
	private static final String TAG = ScanFragment.class.getSimpleName();

	/**
	 * Static, so all instances share one scanner view; each method below does nothing while it is
	 * null.
	 */
	protected static ScannerRelativeLayout scannerLayout = null;

	protected String barcodeBuffer = "";
	protected int lastIndex = -1;
	protected int previousIndex = -1;
	protected long lastTime = 0L;

	public static void startScanning() {
		Log.d(TAG, "StartScan00");
		if ((scannerLayout != null)) {
			Log.d(TAG, "StartScan01");
			// Resumes the layout before starting the scan.
			scannerLayout.onResume();
			scannerLayout.startScan();
		}
	}

	public static void suspendScanning() {
		if (scannerLayout != null) {
			// Pauses the view without calling stopScan.
			scannerLayout.onPause();
		}
	}

	public static void stopScanning() {
		Log.w(TAG, "pauseScan00");
		if (scannerLayout != null) {
			scannerLayout.stopScan();
		}
	}

	private static final ActionCallback defaultCallback = new DefaultActionCallback();

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_scan;
	}

	/** The camera scanner, scanning while shown, and the entry field for a typed code when "bEnableInput" is set. */
	@Override
	protected void show(Bundle b) {
		setText(R.id.prompt, b.getString("sPrompt"));
		scannerLayout = (ScannerRelativeLayout) rootView.findViewById(R.id.scanner);
		scannerLayout.setOnKeyListener(this);
		startScanning();
		showInput(b);
		input.setVisibility(b.getBoolean("bEnableInput") ? View.VISIBLE : View.GONE);
	}

	/**
	 * The scanner sends its code as keys: they gather into barcodeBuffer (a pause of over a second
	 * starts a new code), and its Enter hands the code to the step as entered text.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN)
			return true;
		if (event.getEventTime() - lastTime > 1000)
			barcodeBuffer = "";
		lastTime = event.getEventTime();
		if (keyCode != KeyEvent.KEYCODE_ENTER) {
			if (event.getUnicodeChar() != 0)
				barcodeBuffer += (char) event.getUnicodeChar();
			return true;
		}
		Bundle value = new Bundle();
		value.putString("sValue", barcodeBuffer);
		barcodeBuffer = "";
		Controller.notifyOutboxHandlers(201020, value);
		return true;
	}

	@Override
	public void onDestroyView() {
		stopScanning();
		scannerLayout = null;
		super.onDestroyView();
	}
}
