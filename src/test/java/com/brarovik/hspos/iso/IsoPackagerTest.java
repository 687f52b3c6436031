package com.brarovik.hspos.iso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.db.Trans;
import com.brarovik.hspos.host.HostStandIn;

import java.util.Arrays;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Requests packed by IsoPackager, answered by the host stand-in and read back by IsoPackager.
 * One test: IsoPackager keeps the first application of the JVM in a static field.
 */
@RunWith(RobolectricTestRunner.class)
public class IsoPackagerTest {
    private static final byte[] TMK = hex("0123456789ABCDEFFEDCBA9876543210");

    @Test
    public void requestsPackAsTheHostReadsThemAndRepliesAreChecked() throws Exception {
        PosApplication app = PosApplication.getInstance();
        Trans trans = app.trans;
        HostStandIn host = new HostStandIn(0, TMK, new byte[16]);

        // sign-in: 0800, answered with working keys under the master key
        start(app, 11);
        assertTrue(IsoPackager.packMessage());
        assertEquals(new TreeSet<>(Arrays.asList(11, 41, 42, 60, 62, 63)), fields(IsoPackager.getPackedMessage()));
        byte[] reply = host.answer(request(null));
        assertEquals(0, IsoPackager.unpack(reply, reply.length));
        assertEquals("00", new String(trans.getResponseCode()));
        byte[] pinKey = des("DESede", TMK, Cipher.DECRYPT_MODE, app.pinKey);
        byte[] macKey = des("DESede", TMK, Cipher.DECRYPT_MODE, app.macKey);
        assertArrayEquals(Arrays.copyOf(des("DESede", pinKey, Cipher.ENCRYPT_MODE, new byte[8]), 4), app.pinKeyCheck);
        assertArrayEquals(Arrays.copyOf(des("DES", macKey, Cipher.ENCRYPT_MODE, new byte[8]), 4), app.macKeyCheck);

        // swiped sale without PIN: its fields, the MAC over it, the host's MAC over the reply
        start(app, 1);
        trans.setTransAmount(12345);
        trans.setEntryMode((byte) 2);
        trans.setPinMode((byte) 0x20);
        trans.setPan("6212345678901234567");
        trans.setTrack2Data("6212345678901234567=2512101");
        trans.setCurrencyCode("156");
        assertTrue(IsoPackager.packMessage());
        byte[] packed = IsoPackager.getPackedMessage();
        assertEquals(new TreeSet<>(Arrays.asList(3, 4, 11, 22, 25, 35, 41, 42, 49, 53, 60, 64)), fields(packed));
        assertEquals(IsoPackager.getPackedLength() - 2 + 8, (packed[0] & 0xff) << 8 | packed[1] & 0xff);
        reply = host.answer(request(macKey));
        assertEquals(0, IsoPackager.unpack(reply, reply.length));
        assertEquals("00", new String(trans.getResponseCode()));
        assertEquals(6, trans.getAuthCode().length());
        assertEquals(12, trans.getRrn().length());
        assertArrayEquals(mac(macKey, reply, 11, reply.length - 8 - 11), trans.getMac());

        // the reply must carry the request's trace and terminal
        int trace = trans.getTraceNo();
        trans.setTrace(trace + 1);
        assertEquals(EnumTransErrCode.UnpackTraceError.getCode(), IsoPackager.unpack(reply, reply.length));
        trans.setTrace(trace);
        String tid = app.terminalParams.getString(2);
        app.terminalParams.setString(2, "99999999");
        assertEquals(EnumTransErrCode.UnpackTidError.getCode(), IsoPackager.unpack(reply, reply.length));
        app.terminalParams.setString(2, tid);

        // a wrong MAC is refused by the host
        assertTrue(IsoPackager.packMessage());
        byte[] wrong = request(macKey);
        wrong[wrong.length - 1] ^= 1;
        reply = host.answer(wrong);
        assertEquals(0, IsoPackager.unpack(reply, reply.length));
        assertEquals("A0", new String(trans.getResponseCode()));
        assertFalse(app.isResponseAcceptable());

        // the sale's reversal after a timeout: 0400 with reason 98 and the authorisation code, no track data
        app.setProcessState((byte) 2);
        trans.setReversalReason((byte) 0x98);
        assertTrue(IsoPackager.packMessage());
        packed = IsoPackager.getPackedMessage();
        assertEquals(0x04, packed[13]);
        assertEquals(0x00, packed[14]);
        assertEquals(new TreeSet<>(Arrays.asList(3, 4, 11, 22, 25, 38, 39, 41, 42, 49, 60, 64)), fields(packed));
        assertEquals("98", new String(trans.getResponseCode()));

        // the e-signature upload [58] of an issuer bonus sale [20]: its slip tags FF45, FF46, FF47, FF48 in turn
        start(app, 58);
        trans.setTransType(20);
        trans.setTransYear("2026");
        trans.setTransDate("1216");
        trans.setTransTime("181818");
        trans.setGoodsCode("12345678");
        trans.setBonus(500);
        assertTrue(IsoPackager.packMessage());
        packed = IsoPackager.getPackedMessage();
        int at = indexOf(packed, new byte[] { -1, 0x46, 5 }) + 8;
        assertArrayEquals(new byte[] { -1, 0x47, 6 }, Arrays.copyOfRange(packed, at, at + 3));
    }

    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    private static void start(PosApplication app, int type) {
        app.trans.reset();
        app.setTransType(type);
        app.trans.setTransType(type);
        app.setProcessState((byte) 3);
    }

    /** The packed request without its 2-byte length, with the MAC appended when a MAC key is given. */
    private static byte[] request(byte[] macKey) throws Exception {
        byte[] m = Arrays.copyOfRange(IsoPackager.getPackedMessage(), 2, IsoPackager.getPackedLength());
        if (macKey == null) {
            return m;
        }
        byte[] withMac = Arrays.copyOf(m, m.length + 8);
        System.arraycopy(mac(macKey, m, 11, m.length - 11), 0, withMac, m.length, 8);
        return withMac;
    }

    /** The fields whose bits the packed request's bitmap (offset 15) sets. */
    private static TreeSet<Integer> fields(byte[] packed) {
        TreeSet<Integer> set = new TreeSet<>();
        for (int field = 2; field <= 64; field++) {
            if ((packed[15 + (field - 1) / 8] & 0x80 >>> (field - 1) % 8) != 0) {
                set.add(field);
            }
        }
        return set;
    }

    /** XOR of the 8-byte blocks as hex text, DES of its first half, XOR its second, DES again; 8 hex chars. */
    private static byte[] mac(byte[] key, byte[] data, int off, int len) throws Exception {
        byte[] block = new byte[8];
        for (int i = 0; i < len; i++) {
            block[i % 8] ^= data[off + i];
        }
        byte[] h = toHex(block).getBytes();
        byte[] e = des("DES", key, Cipher.ENCRYPT_MODE, Arrays.copyOf(h, 8));
        for (int i = 0; i < 8; i++) {
            e[i] ^= h[8 + i];
        }
        return toHex(des("DES", key, Cipher.ENCRYPT_MODE, e)).substring(0, 8).getBytes();
    }

    private static byte[] des(String algo, byte[] key, int mode, byte[] data) throws Exception {
        if (algo.equals("DESede")) {
            key = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key, 16, 8);
        }
        Cipher c = Cipher.getInstance(algo + "/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(key, algo));
        return c.doFinal(data);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
