package com.brarovik.hspos.store;

import android.content.Context;

import com.brarovik.hspos.db.Trans;

import java.io.File;

/**
 * A file copy of the last transaction saved, in the app's files directory.
 */
public class TransStore {
	static final String FILE_NAME = "trans.dat";

	public static void save(String dir, Trans trans) {
		ReversalStore.write(new File(dir, FILE_NAME), trans);
	}

	/** Takes the last transaction saved into trans, so that it is read once; false when there is none. */
	public static boolean loadLast(Context context, Trans trans) {
		File file = new File(context.getFilesDir(), FILE_NAME);
		return ReversalStore.read(file, trans) && file.delete();
	}
}
