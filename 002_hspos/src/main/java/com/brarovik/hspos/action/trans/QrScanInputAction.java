/*
 * Collects a QR or bar code, either scanned or typed, and skips the step when transData already
 * holds one. The text is stored unchanged and the method returns 3; back and cancel return 1.
 * Scanning starts on resume, is suspended on pause, back or cancel, and is stopped on stop.
 */
package com.brarovik.hspos.action.trans;

import android.text.TextUtils;

import com.brarovik.hspos.action.Action;
import com.brarovik.hspos.ui.fragment.FragmentArgs;
import com.brarovik.hspos.ui.fragment.ScanFragment;

public class QrScanInputAction extends Action {
	private static final String TAG = QrScanInputAction.class.getSimpleName();

	@Override
	public int onEnter(String text) {
		appState.transData.setQrCode(text);
		return 3;
	}

	@Override
	public void onCreate() {
		if (TextUtils.isEmpty(appState.transData.getQrCode())) {
			super.onCreate(false);
			String title = "请扫描二维码或条码";
			boolean numStyle = false;
			// Unlike the order number input, this asks for non-numeric input and passes -1 for the
			// three trailing int arguments.
			sendRequestToController(102010, 6, -1,
					FragmentArgs.toggleInputBundle(TAG,getTitle(), getTransType(), title,numStyle, -1, -1, -1));
		} else {
			skipAction();
		}
	}

	@Override
	public void onResume() {
		ScanFragment.startScanning();
	}

	@Override
	public void onPause() {
		ScanFragment.suspendScanning();
	}

	@Override
	public int onBack() {
		ScanFragment.suspendScanning();
		return 1;
	}

	@Override
	public int onCancel() {
		ScanFragment.suspendScanning();
		return 1;
	}

	@Override
	public void onStop() {
		ScanFragment.stopScanning();
	}

}
