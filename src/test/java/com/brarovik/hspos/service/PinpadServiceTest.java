/*
 * Exercises the PIN pad jobs through the controller: each test sends a 1030xx request and checks
 * arg1, and sometimes the bundle, of the matching 3010xx answer on group 1000. Key state lives on
 * the shared BasicService.settings application. loadKeys loads the plain master key with 103060,
 * then loadWorkingKeys encrypts the PIN and MAC keys under it with JCE and sets their check values
 * before 103070 loads them. Expected PIN blocks and MACs are recomputed here with javax.crypto, so
 * the service's output is compared with an independent calculation. Working keys are loaded before
 * any PIN or MAC request.
 */
package com.brarovik.hspos.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.controller.Controller;
import com.brarovik.hspos.db.Trans;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PIN pad jobs as the controller drives them: 1030xx requests, 3010xx answers to group 1000. */
@RunWith(RobolectricTestRunner.class)
public class PinpadServiceTest {
    private static final byte[] TMK = hex("0123456789ABCDEFFEDCBA9876543210");
    /**
     * The PIN key is a 16-byte two-key triple-DES key; the MAC key is a single 8-byte DES key.
     */
    private static final byte[] PIN_KEY = hex("1C1C1C1C1C1C1C1C2A2A2A2A2A2A2A2A");
    private static final byte[] MAC_KEY = hex("3B3B3B3B3B3B3B3B");

    private final LinkedBlockingQueue<Message> answers = new LinkedBlockingQueue<>();
    private final Handler.Callback catcher = msg -> answers.add(Message.obtain(msg));
    private HandlerThread thread;
    private PosApplication app;

    @Before
    public void setUp() {
        app = BasicService.settings;
        thread = new HandlerThread("test");
        thread.start();
        Controller.getInstance();
        Controller.addOutboxHandler(thread.getLooper(), catcher, 1000);
        // Removes the master-key property that DataCommunicationServiceTest sets, so it does not
        // carry over into these tests.
        System.clearProperty("hspos.pinpad.tmk");
    }

    @After
    public void tearDown() {
        thread.quitSafely();
        // Clears the PIN property so a later test cannot read a leftover PIN.
        System.clearProperty("hspos.pinpad.pin");
    }

    @Test
    public void workingKeysLoadOnlyWithTheirCheckValues() throws Exception {
        loadKeys();
        // Only the MAC check value is spoiled after a good load; 103070 is expected to answer -4
        // for the mismatch.
        app.macKeyCheck = new byte[] { 1, 2, 3, 4 };
        assertEquals(-4, request(103070, null, 301070).arg1);
    }

    @Test
    public void pinEntryAnswersTheFormat0BlockForTheCard() throws Exception {
        loadKeys();
        Trans trans = app.trans;
        trans.setPan("6212345678901234567");
        trans.setEntryMode((byte) 2);
        trans.setTransAmount(12345);
        System.setProperty("hspos.pinpad.pin", "123456");
        assertEquals(0, request(103030, null, 301030).arg1);
        // The service encrypts the block under the PIN key, so decrypting it with the clear
        // PIN_KEY gives back the format-0 block.
        byte[] clear = des("DESede", PIN_KEY, Cipher.DECRYPT_MODE, trans.getPinBlock());
        // PIN field: length 06, then 123456, padded with F. PAN field: 0000 plus the 12 digits
        // before the check digit, so 6212345678901234567 loses its final 7 and keeps 567890123456.
        // The two fields are XORed.
        byte[] expected = xor(hex("06123456FFFFFFFF"), hex("0000567890123456"));
        assertArrayEquals(expected, clear);
        assertEquals(16, trans.getPinMode());

        // An empty PIN answers -3 and leaves the record without a PIN block.
        System.setProperty("hspos.pinpad.pin", "");
        assertEquals(-3, request(103030, null, 301030).arg1);
        assertNull(trans.getPinBlock());
    }

    @Test
    public void macIsTheEcbMacOfTheMessage() throws Exception {
        loadKeys();
        // The message is 30 bytes; with offset 2 and length 28 the MAC covers everything after the
        // first two bytes.
        byte[] message = "0200 message to the host, 29 b".getBytes(StandardCharsets.US_ASCII);
        Bundle b = new Bundle();
        b.putByteArray("aInput", message);
        b.putInt("iRequester", 0);
        b.putInt("iInputOffset", 2);
        b.putInt("iInputLength", message.length - 2);
        Message answer = request(103040, b, 301040);
        assertEquals(0, answer.arg1);

        // The 28 input bytes are XORed into one 8-byte block. Byte i lands at (i-2) mod 8, so
        // bytes 2..9 fill the block and byte 10 folds onto block[0] again. The last 4 positions of
        // the final round stay untouched, as if zero-padded.
        byte[] block = new byte[8];
        for (int i = 2; i < message.length; i++) {
            block[(i - 2) % 8] ^= message[i];
        }
        // The block becomes 16 upper-case hex characters. The first 8 are DES-encrypted, XORed
        // with the last 8 and encrypted again, and the first 8 hex characters of that result are
        // the expected MAC.
        byte[] h = toHex(block).getBytes(StandardCharsets.US_ASCII);
        byte[] e = des("DES", MAC_KEY, Cipher.ENCRYPT_MODE, Arrays.copyOf(h, 8));
        e = des("DES", MAC_KEY, Cipher.ENCRYPT_MODE, xor(e, Arrays.copyOfRange(h, 8, 16)));
        byte[] expected = toHex(e).substring(0, 8).getBytes(StandardCharsets.US_ASCII);
        Bundle out = (Bundle) answer.obj;
        assertNotNull(out);
        assertArrayEquals(expected, out.getByteArray("aOutput"));

        // Offset 2 with the full length of 30 reaches 2 bytes past the array end, and the service
        // answers -2.
        b.putInt("iInputLength", message.length);
        assertEquals(-2, request(103040, b, 301040).arg1);
    }

    @Test
    public void downloadedMasterKeyIsCheckedAndStored() throws Exception {
        // kcv is the first 4 bytes of the new key's encryption of 8 zero bytes. sent is 20 bytes:
        // the encrypted key in 0..15, and the check value in 16..19 once the arraycopy below runs.
        byte[] tmk = hex("F1E2D3C4B5A69788796A5B4C3D2E1F00");
        byte[] kcv = Arrays.copyOf(des("DESede", tmk, Cipher.ENCRYPT_MODE, new byte[8]), 4);
        byte[] sent = Arrays.copyOf(des("DESede", new byte[16], Cipher.ENCRYPT_MODE, tmk), 20);
        app.tmkData = sent.clone();
        // Flipping one bit in the last check-value byte makes 103092 answer -4.
        app.tmkData[19] ^= 1;
        assertEquals(-4, request(103092, null, 301092).arg1);

        System.arraycopy(kcv, 0, sent, 16, 4);
        app.tmkData = sent;
        app.trans.setTerminalId("12345678");
        assertEquals(0, request(103092, null, 301092).arg1);
        // After a good download tmkData is cleared and the record's terminal ID is stored as
        // parameter 2. Loading working keys under the new key then proves that it was stored.
        assertNull(app.tmkData);
        assertEquals("12345678", BasicService.params.getString(2));
        loadWorkingKeys(tmk);
    }

    /** Plain master key (103060), then PIN and MAC keys under it with good check values (103070). */
    private void loadKeys() throws Exception {
        Bundle b = new Bundle();
        b.putString("sValue", toHex(TMK));
        assertEquals(0, request(103060, b, 301060).arg1);
        loadWorkingKeys(TMK);
    }

    private void loadWorkingKeys(byte[] tmk) throws Exception {
        // Working keys are stored encrypted under the master key. Each check value is the first 4
        // bytes of the clear key encrypting 8 zero bytes: triple DES for the PIN key, single DES
        // for the MAC key.
        app.pinKey = des("DESede", tmk, Cipher.ENCRYPT_MODE, PIN_KEY);
        app.pinKeyCheck = Arrays.copyOf(des("DESede", PIN_KEY, Cipher.ENCRYPT_MODE, new byte[8]), 4);
        app.macKey = des("DESede", tmk, Cipher.ENCRYPT_MODE, MAC_KEY);
        app.macKeyCheck = Arrays.copyOf(des("DES", MAC_KEY, Cipher.ENCRYPT_MODE, new byte[8]), 4);
        assertEquals(0, request(103070, null, 301070).arg1);
    }

    private Message request(int what, Bundle data, int answer) throws InterruptedException {
        answers.clear();
        Controller.notifyOutboxHandlers(what, -1, -1, data);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Message m = answers.poll(100, TimeUnit.MILLISECONDS);
            if (m != null && m.what == answer) {
                return m;
            }
        }
        throw new AssertionError("no answer " + answer + " to " + what);
    }

    private static byte[] des(String algo, byte[] key, int mode, byte[] data) throws Exception {
        // A 16-byte key is stretched to 24 bytes by copying its first 8 bytes to the end (K1 K2
        // K1), the length the DESede key spec takes.
        if (algo.equals("DESede") && key.length == 16) {
            key = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key, 16, 8);
        }
        // ECB without padding, so data must be a multiple of 8 bytes, as every input in this class
        // is.
        Cipher c = Cipher.getInstance(algo + "/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(key, algo));
        return c.doFinal(data);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }

    private static byte[] hex(String s) {
        // Two hex digits make one byte; an odd trailing character is ignored because the length is
        // halved with integer division.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // Upper-case, two digits per byte. The case matters because the hex text itself is
            // encrypted in the MAC calculation.
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
