package com.brarovik.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brarovik.jni.PrinterInterface;

/**
 * Prints a bitmap (the cardholder's signature) as raster graphics through PrinterInterface.
 */
public final class PrinterBitmapUtil {
	private PrinterBitmapUtil() {
	}

	/**
	 * Sends the bitmap as one ESC/POS raster image (GS v 0): a dark pixel is a printed dot. left
	 * dots of margin go before each row and top blank rows before the image.
	 */
	public static void printBitmap(Bitmap bitmap, int left, int top) {
		if (bitmap == null)
			return;
		int width = bitmap.getWidth() + left;
		int height = bitmap.getHeight() + top;
		int rowBytes = (width + 7) / 8;
		byte[] data = new byte[8 + rowBytes * height];
		data[0] = 0x1D;
		data[1] = 0x76;
		data[2] = 0x30;
		data[3] = 0;
		data[4] = (byte) rowBytes;
		data[5] = (byte) (rowBytes >> 8);
		data[6] = (byte) height;
		data[7] = (byte) (height >> 8);
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int p = bitmap.getPixel(x, y);
				int luma = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
				if (Color.alpha(p) > 127 && luma < 128) {
					int dx = x + left;
					data[8 + (y + top) * rowBytes + dx / 8] |= 0x80 >> (dx % 8);
				}
			}
		}
		PrinterInterface.write(data, data.length);
	}
}
