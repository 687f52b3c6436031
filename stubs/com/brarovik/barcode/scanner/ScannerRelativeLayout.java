// Stand-in for the vendor's camera barcode scanner view: no camera here, so it shows nothing and never scans (the screen's typed entry stays).
package com.brarovik.barcode.scanner;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class ScannerRelativeLayout extends RelativeLayout {
	private static final String TAG = "Scanner";

	public ScannerRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onResume() {
		Log.d(TAG, "resume");
	}

	public void onPause() {
		Log.d(TAG, "pause");
	}

	public void startScan() {
		Log.d(TAG, "start scan (no camera: nothing will be read)");
	}

	public void stopScan() {
		Log.d(TAG, "stop scan");
	}
}
