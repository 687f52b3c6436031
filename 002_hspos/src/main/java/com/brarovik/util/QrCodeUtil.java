package com.brarovik.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * QR code images (ZXing encodes the matrix).
 */
public final class QrCodeUtil {
	private QrCodeUtil() {
	}

	/** The text as a black-on-white QR code of width x height pixels, or null for empty text. */
	public static Bitmap createBitmap(String text, int width, int height) {
		if (text == null || text.isEmpty())
			return null;
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		} catch (WriterException e) {
			return null;
		}
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++)
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
