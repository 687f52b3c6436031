package com.brarovik.util;

/**
 * Searches in int tables and fills and copies of byte arrays.
 */
public final class ArrayUtil {
	private ArrayUtil() {
	}

	/** The first index of value in array, or -1. */
	public static int indexOf(int value, int[] array) {
		return indexOf(value, 1, array, 0);
	}

	/** Searches from index from (inclusive) in steps of step (1 forward, -1 back); the index or -1. */
	public static int indexOf(int value, int step, int[] array, int from) {
		for (int i = from; i >= 0 && i < array.length; i += step) {
			if (array[i] == value)
				return i;
		}
		return -1;
	}

	/** In a table of records stride ints long, the start of the record whose first int is value, or -1. */
	public static int findIndex(int value, int stride, int[] array) {
		for (int i = 0; i < array.length; i += stride) {
			if (array[i] == value)
				return i;
		}
		return -1;
	}

	public static void fill(byte value, byte[] array) {
		fill(value, array, array.length);
	}

	/** Sets the first count bytes of array to value. */
	public static void fill(byte value, byte[] array, int count) {
		for (int i = 0; i < count && i < array.length; i++)
			array[i] = value;
	}

	/** Copies all of src into dst at offset. */
	public static void copyInto(byte[] dst, int offset, byte[] src) {
		copyInto(dst, offset, src, src.length);
	}

	/** Copies the first length bytes of src into dst at offset. */
	public static void copyInto(byte[] dst, int offset, byte[] src, int length) {
		System.arraycopy(src, 0, dst, offset, length);
	}
}
