/*
 * Keeps the terminal's parameters in SharedPreferences as three indexed groups: 32 strings under
 * keys "str"+i, 32 ints under "int"+i, and two groups of 256 on/off switches packed into four
 * longs each under "switchers"+g+"."+i. loadAll must run before any getter or setter, because it
 * fills the in-memory arrays from stored values or built-in defaults. Setters change the array,
 * then put the value through one shared Editor. Each put is committed at once and followed by a
 * "sync" event, unless setBatchMode(true) holds commits back until batch mode is turned off.
 */
package com.brarovik.hspos.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.brarovik.util.ArrayUtil;
import com.brarovik.util.EventSender;
import com.brarovik.util.FieldPadder;

import java.util.HashMap;
import java.util.Map;

public class SettingsStore {
	private SharedPreferences prefs;
	/**
	 * Created once in the constructor and shared by every write, so puts made while commits are
	 * deferred stay pending here until the next commit.
	 */
	private Editor editor;
	private boolean deferCommit = false;
	private String strings[] = new String[32];
	private int ints[] = new int[32];
	/**
	 * Group 0 is used by the primary switch methods and group 1 by the secondary ones. Switch j of
	 * a group is bit j % 64 of word j / 64, so indexes run from 0 to 255; for example j = 80 is
	 * bit 16 of word 1.
	 */
	private final long switches[][] = {new long[4], new long[4]};

	public SettingsStore(SharedPreferences pref) {
		prefs = pref;
		editor = prefs.edit();
	}

	public void loadAll() {
		loadStrings();
		loadInts();
		loadSwitches();
	}

	public String getString(int i) {
		return strings[i];
	}

	public byte[] getBytes(int i) {
		return FieldPadder.toBytes(strings[i]);
	}

	public void setString(int i, String s) {
		if (!strings[i].equals(s)) {
			String k = stringKey(i);
			strings[i] = s;
			writeString(k, s);
		}
	}

	private void loadStrings() {
		Map<Integer, String> defs = new HashMap<Integer, String>(32);
		defs.put(7, "123456");
		defs.put(8, "88888888");
		defs.put(9, "99999999");
		defs.put(1, "123456789111115");
		defs.put(2, "11115004");
		defs.put(6, "银联POS");
		defs.put(3, "");
		defs.put(5, "6000030000");
		defs.put(12, "123");
		defs.put(15, "0156");
		defs.put(16, "0156");

		defs.put(13, "E0F1C8");
		defs.put(14, "6000D01001");

		int i = strings.length;
		while (--i >= 0) {
			String key = stringKey(i);
			// A stored key gets a null default, so getString returns what is stored. An absent key
			// with no entry in defs falls back to the empty string.
			String defval = prefs.contains(key) ? null : defs.get(i);
			strings[i] = prefs.getString(key, (defval != null) ? defval : "");
		}
	}

	public byte getByte(int i) {
		return (byte) ints[i];
	}

	public int getInt(int i) {
		return ints[i];
	}

	public void setInt(int i, int n) {
		if (ints[i] != n) {
			String k = intKey(i);
			ints[i] = n;
			writeInt(k, n);
		}
	}

	private void loadInts() {
		// 索引与默认值成对排列
		final int[] INIT = {
				3, 1,
				11, 3,
				9, 54,
				2, 2,
				6, 2,
				10, 34,
				16, 500,
				21, 15,
				18, 7210,
				12, 3,
				13, 70,
				20, 150,
				22, 1,
				23, 1,
				24, 1,
				15, 1000000,
				17, 10,
				29, 0
		};
		int i = ints.length;
		while (--i >= 0) {
			String key = intKey(i);
			int def = prefs.contains(key) ? -1 : ArrayUtil.findIndex(i, 2, INIT);
			// A non-negative findIndex result is used as the position of i in INIT, and the
			// default is the entry after it. For example, i = 22 gives default 1, while i = 0 is
			// not listed and gives 0.
			def = (def >= 0) ? INIT[def + 1] : 0;
			ints[i] = prefs.getInt(key, def);
		}
	}

	public boolean isPrimarySwitchOn(int i) {
		return isSwitchBitSet(0, i);
	}

	public boolean isSecondarySwitchOn(int i) {
		return isSwitchBitSet(1, i);
	}

	public boolean isSwitchBitSet(int g, int j) {
		long[] bits = switches[g];
		int i = j / 64;
		long m = (1L << (j % 64));
		return (0L != (bits[i] & m));
	}

	public void setPrimarySwitch(int i, int flag) {
		setSwitchBit(0, i, flag != 0);
	}

	public void setSecondarySwitch(int i, boolean b) {
		setSwitchBit(1, i, b);
	}

	public void setSwitchBit(int g, int j, boolean b) {
		long[] mlist = switches[g];
		int i = j / 64;
		long m = (1L << (j % 64));
		boolean oldval = (0L != (mlist[i] & m));
		// Only a real change is written, and the whole 64-bit word is stored, so one key holds 64
		// switches.
		if (b != oldval) {
			if (b)
				mlist[i] |= m;
			else
				mlist[i] &= ~m;
			writeLong(switchKey(g, i), mlist[i]);
		}
	}

	private void loadSwitches() {
		final boolean defON[] = { true, true };
		final int[][] mlist = { new int[0],
		// 以下默认为OFF
		new int[] { 80, 0, 95, 52, 54, 2, 36, 44 } };
		int g = switches.length;
		while (--g >= 0) {
			long[] marray = switches[g];
			int i = marray.length;
			while (--i >= 0) {
				String key = switchKey(g, i);
				// defON is true for both groups, so every word starts with all bits on; listed
				// switches are cleared only in words that have no stored value.
				long def = defON[g] ? -1L : 0L;
				if (!prefs.contains(key)) {
					// For group 1, word 0 clears bits 0, 2, 36, 44, 52 and 54, and word 1 clears
					// bits 16 and 31 (switches 80 and 95).
					long m = buildSwitchMask(mlist[g], i);
					if (defON[g])
						def &= ~m;
					else
						def |= m;
				}
				marray[i] = prefs.getLong(key, def);
			}
		}
	}

	private long buildSwitchMask(int[] a, int i) {
		long mask = 0L;
		if (a != null && a.length > 0) {
			int m1 = i * 64;
			int m2 = (i + 1) * 64;
			// Java uses only the low six bits of a long shift count, so 1L << 80 sets bit 16,
			// which is switch 80's bit within word 1.
			for (int x : a)
				if (m1 <= x && x < m2)
					mask |= (1L << x);
		}
		return mask;
	}

	/**
	 * 启动/终止更新模式的优化处理
	 * 
	 * @param b
	 *            true 启动更新模式, false 终止更新模式
	 * @return 返回先前的更新模式
	 */
	public boolean setBatchMode(boolean b) {
		boolean old = deferCommit;
		deferCommit = b;
		// Turning batch mode off commits everything put since it was turned on.
		if (!b)
			commitIfAllowed();
		// Returning the previous mode lets a caller restore it, as saveThreeInts does, so nested
		// batches commit only when the outermost one ends.
		return old;
	}

	private void commitIfAllowed() {
		if (!deferCommit) {
			editor.commit();
			EventSender.send("sync", false);
		}
	}

	private void writeLong(String key, long value) {
		editor.putLong(key, value);
		commitIfAllowed();
	}

	private void writeInt(String key, int value) {
		editor.putInt(key, value);
		commitIfAllowed();
	}

	private void writeString(String key, String value) {
		editor.putString(key, value);
		commitIfAllowed();
	}

	private void writeIntAt(int i) {
		// Unlike setInt, this writes and commits even when the value has not changed.
		editor.putInt(intKey(i), ints[i]);
		commitIfAllowed();
	}

	private String stringKey(int i) {
		return new StringBuilder("str").append(i).toString();
	}

	private String intKey(int i) {
		return new StringBuilder("int").append(i).toString();
	}

	private String switchKey(int g, int i) {
		return new StringBuilder("switchers").append(g).append('.').append(i).toString();
	}

	public void nextSequence() {
		// Keeps the sequence in 1..999999: 999999 increments to 1000000, which resets to 1.
		if (++ints[22] > 999999)
			ints[22] = 1;
		writeIntAt(22);
	}

	public void toggleFlag() {
		// Flips between 0 and 1; index 1 has no entry in INIT, so it starts at 0.
		ints[1] = 1 - ints[1];
		writeIntAt(1);
	}

	public void selectByMask(int m, byte bv, byte bt) {
		ints[0] = ((ints[7] & m) == 0) ? bv : bt;
		writeIntAt(0);
	}

	public void addToAmountA(int amt) {
		ints[24] += amt;
		writeIntAt(24);
	}

	public void addToAmountB(int amt) {
		ints[23] += amt;
		writeIntAt(23);
	}

	public void saveThreeInts(int n1, int n2, int n3) {
		// The three puts share one commit and one "sync" event, unless a batch was already open,
		// in which case they stay pending.
		boolean m = setBatchMode(true);
		setInt(25, n1);
		setInt(26, n2);
		setInt(27, n3);
		setBatchMode(m);
	}

	/**
	 * Settles the batch of one merchant account: account 0 flips the batch slot in int 1, account
	 * 1 (the second account) the slot in int 31.
	 */
	public void setAcctIndex(int acctIndex) {
		// Any acctIndex other than 0 selects slot 31.
		int i = (acctIndex == 0) ? 1 : 31;
		ints[i] = 1 - ints[i];
		writeIntAt(i);
	}

	/**
	 * Returns the current trace number (int 22) and advances it.
	 */
	public int nextTraceNo() {
		int trace = ints[22];
		// The caller gets the value from before the increment, and the store keeps the next one.
		nextSequence();
		return trace;
	}

	// The same members under the names callers use.
	public void load() {
		loadAll();
	}

	public int readInt(int i) {
		return getInt(i);
	}

	public int getNumber(int i) {
		return getInt(i);
	}

	public int getIntParam(int i) {
		return getInt(i);
	}

	public int getCount(int i) {
		return getInt(i);
	}

	public int getValue(int i) {
		return getInt(i);
	}

	public void setValue(int i, int n) {
		setInt(i, n);
	}

	public byte getCode(int i) {
		return getByte(i);
	}

	public String getText(int i) {
		return getString(i);
	}

	public String getParam(int i) {
		return getString(i);
	}

	public String get(int i) {
		return getString(i);
	}

	public void set(int i, String s) {
		setString(i, s);
	}

	public void put(int i, String s) {
		setString(i, s);
	}

	/**
	 * The boolean overloads reach group 1 (secondary), while setFlag(int, int) reaches group 0
	 * (primary).
	 */
	public void set(int i, boolean b) {
		setSecondarySwitch(i, b);
	}

	public boolean getBoolean(int i) {
		return isSecondarySwitchOn(i);
	}

	public boolean getFlag(int i) {
		return isSecondarySwitchOn(i);
	}

	public boolean hasFlag(int i) {
		return isSecondarySwitchOn(i);
	}

	public boolean isEnabled(int i) {
		return isSecondarySwitchOn(i);
	}

	public void setBoolean(int i, boolean b) {
		setSecondarySwitch(i, b);
	}

	public void setFlag(int i, boolean b) {
		setSecondarySwitch(i, b);
	}

	public void setFlag(int i, int flag) {
		setPrimarySwitch(i, flag);
	}

	public boolean getBit(int g, int j) {
		return isSwitchBitSet(g, j);
	}

	public void setBit(int g, int j, boolean b) {
		setSwitchBit(g, j, b);
	}

	public void selectStep(int m, byte bv, byte bt) {
		selectByMask(m, bv, bt);
	}

	public void addProcessed(int amt) {
		addToAmountB(amt);
	}

	public void addDone(int amt) {
		addToAmountA(amt);
	}

	public void update(int n1, int n2, int n3) {
		saveThreeInts(n1, n2, n3);
	}

	public void add(int n1, int n2, int n3) {
		saveThreeInts(n1, n2, n3);
	}
}
