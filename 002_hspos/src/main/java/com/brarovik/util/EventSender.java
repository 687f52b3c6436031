package com.brarovik.util;

import android.util.Log;

/**
 * Announces that stored data changed (e.g. "sync" after settings or a batch are saved). Nothing
 * in the program listens, so the event goes to the log.
 */
public final class EventSender {
	private EventSender() {
	}

	public static void send(String event, boolean value) {
		Log.i("EventSender", event + "=" + value);
	}
}
