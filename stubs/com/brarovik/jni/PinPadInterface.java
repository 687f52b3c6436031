// Stand-in for the terminal SDK's PIN pad (PED): a DES/3DES key store with ISO 9564 format-0 PIN blocks.
package com.brarovik.jni;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Master keys by index; user (working) keys by (master index, user index), loaded encrypted
 * under their master key. setKey selects the key that encrypt and inputPIN use; algo 0 is DES
 * (first 8 key bytes), algo 1 triple DES. The PIN the user types is the system property
 * hspos.pinpad.pin (digits; unset or empty = Enter without a PIN); hspos.pinpad.tmk (hex)
 * preloads a master key into any index that has none.
 */
public class PinPadInterface {
    private static final String TAG = "PinPad";
    private static final Map<Integer, byte[]> masterKeys = new HashMap<>();
    private static final Map<Integer, byte[]> userKeys = new HashMap<>();
    private static byte[] selectedKey;
    private static int selectedAlgo;
    private static int minPinLength = 4;
    private static int maxPinLength = 12;
    private static boolean opened;
    private static PinPadCallbackHandler callbackHandler;

    public static synchronized int open() {
        opened = true;
        return 0;
    }

    public static synchronized int close() {
        opened = false;
        selectedKey = null;
        return 0;
    }

    /** kind 1 sets the longest PIN accepted, kind 0 the shortest. */
    public static synchronized int setPinLength(int len, int kind) {
        if (len < 4 || len > 12) {
            return -1;
        }
        if (kind == 0) {
            minPinLength = len;
        } else {
            maxPinLength = len;
        }
        return 0;
    }

    public static synchronized int setupCallbackHandler(PinPadCallbackHandler handler) {
        callbackHandler = handler;
        return 0;
    }

    public static int setText(int row, byte[] text, int len, int flag) {
        Log.i(TAG, "row " + row + ": " + new String(text, 0, Math.min(len, text.length)));
        return 0;
    }

    public static synchronized int setKey(int keyKind, int masterIdx, int userIdx, int algo) {
        byte[] key = userKeys.get(masterIdx * 256 + userIdx);
        if (!opened || key == null) {
            selectedKey = null;
            return -1;
        }
        selectedKey = key;
        selectedAlgo = algo;
        return 0;
    }

    public static synchronized int encrypt(byte[] in, int len, byte[] out) {
        if (!opened || selectedKey == null || len != 8) {
            return -1;
        }
        byte[] result = des(selectedKey, selectedAlgo, Cipher.ENCRYPT_MODE, Arrays.copyOf(in, 8));
        System.arraycopy(result, 0, out, 0, 8);
        return 0;
    }

    /** The key arrives encrypted under master key masterIdx. */
    public static synchronized int updateUserKey(int masterIdx, int userIdx, byte[] key, int len) {
        byte[] master = masterKey(masterIdx);
        if (master == null || (len != 8 && len != 16)) {
            return -1;
        }
        userKeys.put(masterIdx * 256 + userIdx,
                des(master, 1, Cipher.DECRYPT_MODE, Arrays.copyOf(key, len)));
        return 0;
    }

    /**
     * A new master key comes in plain when oldKey is all zeros or the slot holds oldKey; else it
     * is refused. Its user keys are dropped.
     */
    public static synchronized int updateMasterKey(int masterIdx, byte[] oldKey, int oldLen,
                                                   byte[] newKey, int newLen) {
        byte[] current = masterKeys.get(masterIdx);
        byte[] old = Arrays.copyOf(oldKey, oldLen);
        if (newLen != 8 && newLen != 16 && newLen != 24) {
            return -1;
        }
        if (current != null && !Arrays.equals(old, new byte[oldLen]) && !Arrays.equals(old, current)) {
            return -1;
        }
        masterKeys.put(masterIdx, Arrays.copyOf(newKey, newLen));
        userKeys.keySet().removeIf(k -> k / 256 == masterIdx);
        return 0;
    }

    /**
     * ISO 9564 format 0 with the selected key: the PIN field 0, length, digits, F padding,
     * XORed with 0000 and the 12 rightmost PAN digits before the check digit. Returns the PIN
     * length, 0 for Enter without a PIN.
     */
    public static synchronized int inputPIN(byte[] pan, int panLen, byte[] out, int timeoutMs, int flag) {
        String pin = System.getProperty("hspos.pinpad.pin", "");
        if (pin.isEmpty()) {
            return 0;
        }
        if (!opened || selectedKey == null || !pin.matches("[0-9]+")
                || pin.length() < minPinLength || pin.length() > maxPinLength) {
            return -1;
        }
        StringBuilder pinField = new StringBuilder(String.format("0%X", pin.length())).append(pin);
        while (pinField.length() < 16) {
            pinField.append('F');
        }
        String digits = new String(pan, 0, panLen);
        String panPart = digits.length() > 1 ? digits.substring(0, digits.length() - 1) : "";
        panPart = "000000000000" + panPart;
        panPart = "0000" + panPart.substring(panPart.length() - 12);
        byte[] block = hex(pinField.toString());
        byte[] panBlock = hex(panPart);
        for (int i = 0; i < 8; i++) {
            block[i] ^= panBlock[i];
        }
        byte[] result = des(selectedKey, selectedAlgo, Cipher.ENCRYPT_MODE, block);
        System.arraycopy(result, 0, out, 0, 8);
        return pin.length();
    }

    /** The master key in masterIdx; shared with the TMK module. */
    static synchronized byte[] masterKey(int masterIdx) {
        if (!masterKeys.containsKey(masterIdx)) {
            String preset = System.getProperty("hspos.pinpad.tmk", "");
            if (!preset.isEmpty()) {
                masterKeys.put(masterIdx, hex(preset));
            }
        }
        return masterKeys.get(masterIdx);
    }

    /** ECB over the data with algo 0 = DES on the first 8 key bytes, else triple DES. */
    static byte[] des(byte[] key, int algo, int mode, byte[] data) {
        try {
            Cipher cipher;
            if (algo == 0 || key.length == 8) {
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"));
            } else {
                byte[] k = new byte[24];
                System.arraycopy(key, 0, k, 0, 16);
                System.arraycopy(key, key.length == 24 ? 16 : 0, k, 16, 8);
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(k, "DESede"));
            }
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
