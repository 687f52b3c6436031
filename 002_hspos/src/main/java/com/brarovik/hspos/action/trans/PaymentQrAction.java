/*
 * Shows a payment QR code when the transaction's platform bytes are "AA" and otherwise passes
 * straight through. For that platform, pay method 84 with an order number already set switches to
 * another transaction instead. The listed pay methods have their pay method, channel and trace
 * number saved before the QR image is shown. Confirming returns 2 and sets trans code 83 unless
 * the current code is 84.
 */
package com.brarovik.hspos.action.trans;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.brarovik.hspos.action.Action;
import com.brarovik.hspos.ui.fragment.FragmentArgs;
import com.brarovik.util.QrCodeUtil;

public class PaymentQrAction extends Action {
	private static final String TAG = PaymentQrAction.class.getSimpleName();

	@Override
	public int onEnter(Bundle bundle) {
		if (appState.getTransCode() != 84) {
			appState.transData.setTransCode(83);
		}
		return 2;
	}

	@Override
	public void onCreate() {
		byte platform[] = appState.transData.getPlatform();

		// platform code "AA"
		if(platform[0]==0x41 && platform[1]==0x41) {
			int payMethod = appState.transData.getPayMethod();
			// Pay method 84 with a known order number leaves this screen at once through
			// switchTrans(13, false), so no QR code is drawn.
			if(payMethod==84 && !TextUtils.isEmpty(appState.transData.getOrderNo())) {
				appState.transData.setTransCode(83);
				business.switchTrans(13, false);
				return;
			}

			if(payMethod == 78 || payMethod == 77 || payMethod == 81 || payMethod == 80 || payMethod == 79 || payMethod == 82) {
				termCfg.saveThreeInts(payMethod, appState.transData.getPayChannel(), appState.transData.getTraceNo());
			}

			super.onCreate(false);

			String qrUrl = appState.transData.getQrCode();
			Bitmap QrImage = QrCodeUtil.createBitmap(qrUrl, 200, 200);

			sendRequestToController(102010, 7, -1,
					FragmentArgs.imageBundle(TAG,getTitle(), getTransType(), "请确认客户已扫描，请稍候再试", "按确认键继续",QrImage));
		}else {
			if(appState.getTransCode() != 84) {
				appState.transData.setTransCode(appState.getTransCode());
			}

			// Outside that platform, the three saved ints are reset to -1 unless the current trans
			// code is 83.
			if(appState.getTransCode() != 83){
				termCfg.saveThreeInts(-1,-1,-1);
			}
			skipAction();
		}
	}

}
