/*
 * Exposes one shared 16-byte array, built once when the interface is initialized, with every
 * element set to zero; implementing classes such as PosApplication see it as defaultBytes.
 */
package com.brarovik.hspos.bank;

public interface DefaultBytes {

    public static final byte[] defaultBytes = createDefaultBytes();

    static byte[] createDefaultBytes() {
        byte[] bArr = new byte[16];
        bArr[0] = (byte) 0;
        bArr[1] = (byte) 0;
        bArr[2] = (byte) 0;
        bArr[3] = (byte) 0;
        bArr[4] = (byte) 0;
        bArr[5] = (byte) 0;
        bArr[6] = (byte) 0;
        bArr[7] = (byte) 0;
        bArr[8] = (byte) 0;
        bArr[9] = (byte) 0;
        bArr[10] = (byte) 0;
        bArr[11] = (byte) 0;
        bArr[12] = (byte) 0;
        bArr[13] = (byte) 0;
        bArr[14] = (byte) 0;
        bArr[15] = (byte) 0;
        return bArr;
    }


}
