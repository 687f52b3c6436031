// Stand-in for the terminal SDK's TMK security module: checks a downloaded terminal master key and stores it in the PIN pad.
package com.brarovik.jni;

import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * The downloaded TMK data is 16 bytes of master key encrypted (triple DES) under the transport
 * key, then 4 bytes of its check value (the master key encrypting 8 zero bytes).
 */
public class TmkSecuritModInterface {

    /** 0 when the check value matches and the key is stored in index tmkIdx, else -1. */
    public static int DecryptAndCheckTMK(byte[] tmkData, int tmkIdx, byte[] key, int keyLen) {
        if (tmkData == null || tmkData.length < 20) {
            return -1;
        }
        byte[] tmk = PinPadInterface.des(Arrays.copyOf(key, keyLen), 1, Cipher.DECRYPT_MODE,
                Arrays.copyOf(tmkData, 16));
        byte[] check = PinPadInterface.des(tmk, 1, Cipher.ENCRYPT_MODE, new byte[8]);
        if (!Arrays.equals(Arrays.copyOf(check, 4), Arrays.copyOfRange(tmkData, 16, 20))) {
            return -1;
        }
        byte[] zeros = new byte[16];
        return PinPadInterface.updateMasterKey(tmkIdx, zeros, zeros.length, tmk, tmk.length) < 0 ? -1 : 0;
    }

    /** The key type sent with a TMK download: 2 bytes, 00 00 for a triple DES key under the transport key. */
    public static int GetTmkType(byte[] out) {
        out[0] = 0;
        out[1] = 0;
        return 0;
    }
}
