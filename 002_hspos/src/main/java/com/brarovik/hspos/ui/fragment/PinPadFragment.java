package com.brarovik.hspos.ui.fragment;

import android.os.Handler;
import android.widget.TextView;

import com.brarovik.hspos.R;
import com.brarovik.jni.PinPadCallbackHandler;

public class PinPadFragment extends ScreenFragment implements PinPadCallbackHandler {
	/**
	 * Parallel to lineIds: entry k names the bundle key for view id k.
	 */
	private final String[] fieldNames = { "sTransType", "sLine1", "sLine2", "sLine3", "sLine4",
			"sLine5", "sLine6", "sLine7", "sLine8" };
	private final int[] lineIds = { R.id.TransType, R.id.Line1, R.id.Line2, R.id.Line3, R.id.Line4,
			R.id.Line5, R.id.Line6, R.id.Line7, R.id.Line8 };
	private final TextView lineViews[] = new TextView[lineIds.length];
	protected char[] maskChars = "●●●●●●●●●●●●●●●●".toCharArray();
	private Handler handler;

	@Override
	public void processCallback(byte[] in) {
		// Needs at least two bytes; the first two become arg1 and arg2, and the message is handled
		// on the handler's thread.
		handler.obtainMessage(65537, in[0], in[1]).sendToTarget();
	}

}
