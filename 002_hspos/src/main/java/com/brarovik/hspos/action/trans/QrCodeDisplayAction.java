/*
 * Displays the QR code held in transData for the customer to scan. If the terminal is offline it
 * hands off to offline handling, and if there is no code it finishes with NoOrder. Before showing
 * the code it saves the trans code, pay channel and trace number through saveThreeInts. Confirming
 * sets trans code 83 and returns 3; cancel returns 1.
 */
package com.brarovik.hspos.action.trans;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.brarovik.hspos.action.Action;
import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.hspos.ui.fragment.FragmentArgs;
import com.brarovik.util.QrCodeUtil;

public class QrCodeDisplayAction extends Action {
	private static final String TAG = QrCodeDisplayAction.class.getSimpleName();

	@Override
	public int onEnter(Bundle bundle) {
		appState.transData.setTransCode(83);
		return 3;
	}

	@Override
	public void onCreate() {
		if (!appState.isOnline()) {
			business.handleOffline();
			return;
		}
		if (TextUtils.isEmpty(appState.transData.getQrCode())) {
			business.finishWithError(EnumTransErrCode.NoOrder.getCode());
			return;
		}
		super.onCreate(false);

		termCfg.saveThreeInts(appState.getTransCode(), appState.transData.getPayChannel(), appState.transData.getTraceNo());

		// Only pay methods 78 and 81 get a prompt. Any other method leaves the message empty, but
		// the QR image is shown anyway.
		int type = appState.transData.getPayMethod();
		String msg = "";
		if (type == 78) {
			msg = "请用微信扫描二维码...";
		}
		if (type == 81) {
			msg = "请用手机支付宝扫描二维码...";
		}
		Bitmap qrImg = QrCodeUtil.createBitmap(appState.transData.getQrCode(), 200, 200);
		sendRequestToController(102010, 7, -1,
								FragmentArgs.imageBundle(TAG,getTitle(),getTransType(), msg,  "按【取消】退出，接【确认】继续", qrImg));
	}

	@Override
	public int onCancel() {
		return 1;
	}

}
