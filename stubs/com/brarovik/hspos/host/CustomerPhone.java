// Stand-in for the customer's phone and its wallet app: it reads the QR code the terminal's screen shows and pays that order.
package com.brarovik.hspos.host;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** The phone's camera sees the screen's QR image; ZXing decodes it, and the order it names is paid at the host stand-in. */
public final class CustomerPhone {
	private CustomerPhone() {
	}

	/** Returns the code read off the image; throws when none can be read or no order waits under it. */
	public static String pay(Bitmap image) throws Exception {
		int w = image.getWidth(), h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getPixels(pixels, 0, w, 0, 0, w, h);
		// the screen's image is the code alone, unskewed: read as such (ZXing's finder misreads a few such images)
		String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
				java.util.Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
		if (!HostStandIn.pay(code)) {
			throw new IllegalStateException("no order waits for code " + code);
		}
		return code;
	}
}
