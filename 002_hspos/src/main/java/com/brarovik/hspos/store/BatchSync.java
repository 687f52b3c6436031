package com.brarovik.hspos.store;

import android.content.Context;

import com.brarovik.util.EventSender;

/**
 * Announces that the batch totals changed, as saving a batch does.
 */
public class BatchSync {

	public static void sync(Context context) {
		EventSender.send("sync", false);
	}
}
