/*
 * Saves a Trans as the pending reversal in the app's files directory, reads it into a new Trans as
 * after a restart, then deletes it. loadPending's boolean tells whether a reversal was found and
 * filled in.
 */
package com.brarovik.hspos.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.brarovik.hspos.db.Trans;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The pending reversal is kept in a file and read back after a restart until it is deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReversalStoreTest {

	@Test
	public void pendingReversalSurvivesARestartUntilDeleted() {
		Context context = RuntimeEnvironment.getApplication();
		// save and delete take the directory as a string, while loadPending is given the context.
		// Both point at the same files directory.
		String dir = context.getFilesDir().toString();
		// Nothing has been saved yet, so loadPending returns false.
		assertFalse(ReversalStore.loadPending(context, new Trans()));

		Trans sale = new Trans();
		sale.setTrace(42);
		sale.setAmount(1500);
		sale.setReversalReason((byte) 0x98);
		sale.setResponseCode(new byte[] { '9', '8' });
		ReversalStore.save(dir, sale);

		Trans afterRestart = new Trans();
		// The fresh Trans gets trace, amount and reversal reason from the saved record.
		assertTrue(ReversalStore.loadPending(context, afterRestart));
		assertEquals(42, afterRestart.getTrace());
		assertEquals(1500, afterRestart.getAmount());
		assertEquals((byte) 0x98, afterRestart.getReversalReason());

		ReversalStore.delete(dir);
		// After delete, the same load finds nothing again.
		assertFalse(ReversalStore.loadPending(context, new Trans()));
	}
}
