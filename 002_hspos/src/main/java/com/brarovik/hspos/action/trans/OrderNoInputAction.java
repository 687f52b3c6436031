/*
 * Collects an order number, either scanned or typed, and skips the step when transData already
 * holds one. The entered text is stored as given and the method returns 3; cancel and back return
 * 1. Scanning follows the screen lifecycle: it starts on resume, is suspended on pause, cancel or
 * back, and is stopped on stop.
 */
package com.brarovik.hspos.action.trans;

import android.text.TextUtils;

import com.brarovik.hspos.action.Action;
import com.brarovik.hspos.ui.fragment.FragmentArgs;
import com.brarovik.hspos.ui.fragment.ScanFragment;

public class OrderNoInputAction extends Action {
	private static final String TAG = OrderNoInputAction.class.getSimpleName();

	@Override
	public int onEnter(String text) {
		appState.transData.setOrderNo(text);
		return 3;
	}

	@Override
	public void onCreate() {
		if (TextUtils.isEmpty(appState.transData.getOrderNo())) {
			super.onCreate(false);
			String title = "请扫描或输入订单号";
			boolean numStyle = true;
			sendRequestToController(102010, 6, -1,
					FragmentArgs.toggleInputBundle(TAG, getTitle(), getTransType(), title,numStyle, 1, 40, 16));
		} else {//订单号已有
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
	public int onCancel() {
		ScanFragment.suspendScanning();
		return 1;
	}

	@Override
	public int onBack() {
		ScanFragment.suspendScanning();
		return 1;
	}

	@Override
	public void onStop() {
		ScanFragment.stopScanning();
	}

}
