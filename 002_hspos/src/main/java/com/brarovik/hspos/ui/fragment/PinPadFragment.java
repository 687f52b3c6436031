/*
 * A PIN entry screen: it shows the transaction type and up to eight text lines, then registers
 * itself for PIN pad callbacks. Each callback is posted to a Handler on the main looper. That
 * handler fills the first empty text line after the type with one mask character per digit
 * reported.
 */
package com.brarovik.hspos.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.brarovik.hspos.R;
import com.brarovik.jni.PinPadCallbackHandler;
import com.brarovik.jni.PinPadInterface;

public class PinPadFragment extends ScreenFragment implements PinPadCallbackHandler {
	private final String[] fieldNames = { "sTransType", "sLine1", "sLine2", "sLine3", "sLine4",
			"sLine5", "sLine6", "sLine7", "sLine8" };
	private final int[] lineIds = { R.id.TransType, R.id.Line1, R.id.Line2, R.id.Line3, R.id.Line4,
			R.id.Line5, R.id.Line6, R.id.Line7, R.id.Line8 };
	private final TextView lineViews[] = new TextView[lineIds.length];
	protected char[] maskChars = "●●●●●●●●●●●●●●●●".toCharArray();
	private Handler handler;

	@Override
	public void processCallback(byte[] in) {
		// Only the first two bytes are read: in[0] becomes arg1 and in[1], the mask count, becomes
		// arg2.
		handler.obtainMessage(65537, in[0], in[1]).sendToTarget();
	}

	/** The first line the prompt leaves empty: it shows one mask character per PIN digit typed. */
	private TextView maskLine;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_lines;
	}

	@Override
	protected void show(Bundle b) {
		maskLine = null;
		for (int i = 0; i < lineIds.length; i++) {
			lineViews[i] = (TextView) rootView.findViewById(lineIds[i]);
			lineViews[i].setText(b.getString(fieldNames[i]));
			if (maskLine == null && i > 0 && lineViews[i].length() == 0)
				maskLine = lineViews[i];
		}
		if (handler == null)
			handler = new Handler(Looper.getMainLooper(), msg -> {
				// The count is clamped to 0..16: arg2 = 4 shows four masks, a negative byte shows
				// none, and 20 shows all sixteen.
				if (msg.what == 65537 && maskLine != null)
					maskLine.setText(maskChars, 0, Math.min(Math.max(msg.arg2, 0), maskChars.length));
				return true;
			});
		PinPadInterface.setupCallbackHandler(this);
	}
}
