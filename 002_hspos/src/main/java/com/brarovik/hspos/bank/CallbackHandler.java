/*
 * Android Handler bound to a given Looper whose messages go to the supplied Callback; it also
 * keeps that callback and a message code in public fields.
 */
package com.brarovik.hspos.bank;

import android.os.Handler;
import android.os.Looper;

public class CallbackHandler extends Handler {
	public int messageWhat;
	public Handler.Callback callback;

	public CallbackHandler(Looper looper, Callback callback, int messageWhat) {
		super(looper, callback);
		this.messageWhat = messageWhat;
		this.callback = callback;
	}

}
