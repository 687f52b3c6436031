// Stand-in for the terminal SDK's JBIG encoder of the signature image: a plain 1-bit bitmap, not JBIG.
package com.brarovik.jni;

import android.graphics.Bitmap;
import android.graphics.Color;

public class JbigInterface {

    /**
     * Width and height (2 bytes each, big endian), then the rows, 1 bit a pixel, most
     * significant bit first, a dark pixel set.
     */
    public static byte[] encodeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return new byte[0];
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight(), rowBytes = (w + 7) / 8;
        byte[] out = new byte[4 + rowBytes * h];
        out[0] = (byte) (w >> 8);
        out[1] = (byte) w;
        out[2] = (byte) (h >> 8);
        out[3] = (byte) h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = bitmap.getPixel(x, y);
                if (Color.alpha(c) > 127 && Color.red(c) + Color.green(c) + Color.blue(c) < 384) {
                    out[4 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }
}
