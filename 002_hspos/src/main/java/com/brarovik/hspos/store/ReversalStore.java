package com.brarovik.hspos.store;

import android.content.Context;
import android.util.Log;

import com.brarovik.hspos.db.Trans;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The pending reversal: a copy of the transaction to reverse, kept in a file of the app's files
 * directory so that it is still sent after a restart.
 */
public class ReversalStore {
	private static final String TAG = "ReversalStore";
	static final String FILE_NAME = "reversal.dat";

	public static void save(String dir, Trans trans) {
		write(new File(dir, FILE_NAME), trans);
	}

	public static void delete(String dir) {
		new File(dir, FILE_NAME).delete();
	}

	/** Reads the pending reversal into trans; false when there is none. */
	public static boolean loadPending(Context context, Trans trans) {
		return read(new File(context.getFilesDir(), FILE_NAME), trans);
	}

	static boolean read(File file, Trans trans) {
		if (!file.exists()) {
			return false;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			trans.copyFrom((Trans) in.readObject());
			return true;
		} catch (IOException | ClassNotFoundException e) {
			Log.e(TAG, "read " + file, e);
			return false;
		}
	}

	static void write(File file, Trans trans) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(trans);
		} catch (IOException e) {
			Log.e(TAG, "write " + file, e);
		}
	}
}
