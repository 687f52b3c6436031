/*
 * Tests SettingsStore against a Robolectric SharedPreferences file. setUp wraps the "settingsTest"
 * preferences and calls loadAll, and a restart is simulated by building another store on the same
 * preferences and loading it. The checks cover defaults on a first load, values written through
 * setters and read back by the new store, and batch mode holding writes out of the preferences
 * until it is switched off. The trace, sequence, account-slot and mask helpers are checked as
 * well.
 */
package com.brarovik.hspos.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The terminal settings: built-in defaults on a first start, persistence, and the counters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsStoreTest {
	private SharedPreferences prefs;
	private SettingsStore cfg;

	@Before
	public void setUp() {
		// Mode 0 is Context.MODE_PRIVATE.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settingsTest", 0);
		cfg = new SettingsStore(prefs);
		cfg.loadAll();
	}

	@Test
	public void firstStartHasTheBuiltInDefaults() {
		assertEquals("123456", cfg.getString(7));
		assertEquals("99999999", cfg.getString(9));
		assertEquals("6000030000", cfg.getString(5));
		assertEquals("", cfg.getString(3));
		assertEquals("", cfg.getString(20));
		assertEquals(7210, cfg.getInt(18));
		assertEquals(70, cfg.getInt(13));
		assertEquals(1, cfg.getInt(22));
		assertEquals(1000000, cfg.getInt(15));
		assertEquals(0, cfg.getInt(5));
		assertEquals(0, cfg.getInt(29));
		// group 0 (per transaction type) all on; group 1 on except the listed options
		assertTrue(cfg.isPrimarySwitchOn(0) && cfg.isPrimarySwitchOn(255));
		for (int off : new int[] { 0, 2, 36, 44, 52, 54, 80, 95 }) {
			assertFalse("switch " + off, cfg.isSecondarySwitchOn(off));
		}
		assertTrue(cfg.isSecondarySwitchOn(70) && cfg.isSecondarySwitchOn(62) && cfg.getBoolean(24));
	}

	@Test
	public void valuesSurviveARestartUnlessBatchModeHoldsThem() {
		cfg.setString(3, "127.0.0.1");
		cfg.setInt(18, 9000);
		cfg.setSecondarySwitch(0, true);
		cfg.setFlag(70, false);
		// Only switch 130 is turned off; its neighbour 129 stays on.
		cfg.setPrimarySwitch(130, 0);
		SettingsStore again = new SettingsStore(prefs);
		again.loadAll();
		assertEquals("127.0.0.1", again.getString(3));
		assertEquals(9000, again.getInt(18));
		assertTrue(again.isSecondarySwitchOn(0));
		assertFalse(again.hasFlag(70));
		assertFalse(again.isPrimarySwitchOn(130));
		assertTrue(again.isPrimarySwitchOn(129));

		cfg.setBatchMode(true);
		cfg.setInt(6, 3);
		SettingsStore during = new SettingsStore(prefs);
		during.loadAll();
		// While batch mode is on, the write of 3 has not reached the preferences, so a new store
		// loads the earlier 2. Switching batch mode off writes it out.
		assertEquals(2, during.getInt(6));
		cfg.setBatchMode(false);
		SettingsStore after = new SettingsStore(prefs);
		after.loadAll();
		assertEquals(3, after.getInt(6));
	}

	@Test
	public void countersAndBatchSlots() {
		// nextTraceNo returns the current value 1 of int 22 and advances it to 2.
		assertEquals(1, cfg.nextTraceNo());
		assertEquals(2, cfg.getInt(22));
		cfg.setInt(22, 999999);
		// At 999999 the sequence wraps to 1 instead of reaching 1000000.
		cfg.nextSequence();
		assertEquals(1, cfg.getInt(22));

		// settling account 1 flips its batch slot (int 1), account 2 the slot in int 31
		cfg.setAcctIndex(0);
		assertEquals(1, cfg.getInt(1));
		assertEquals(0, cfg.getInt(31));
		cfg.setAcctIndex(1);
		cfg.setAcctIndex(0);
		assertEquals(0, cfg.getInt(1));
		assertEquals(1, cfg.getInt(31));

		// the upload step: the first value unless a bit of the mask is set in int 7
		cfg.setInt(7, 4);
		// Int 7 is 4 (binary 100). Mask 16 shares no bit with it, so int 0 gets the first value 1;
		// mask 4 matches, so int 0 gets 2.
		cfg.selectByMask(16, (byte) 1, (byte) 2);
		assertEquals(1, cfg.getInt(0));
		cfg.selectByMask(4, (byte) 1, (byte) 2);
		assertEquals(2, cfg.getInt(0));
	}
}
