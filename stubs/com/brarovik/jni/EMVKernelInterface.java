// Stand-in for the terminal SDK's chip card reader and EMV kernel: a card is presented as a line of a file, and the kernel works on that card's data and a store of the transaction's EMV tags.
package com.brarovik.jni;

import android.util.Log;

import com.brarovik.util.FieldPadder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The file named by the system property hspos.icc.in (default hspos-icc.txt in java.io.tmpdir) holds
 * one presentation a line, consumed when a reader that takes it is open: "contact &lt;card&gt;" (inserted)
 * or "contactless &lt;card&gt;" (held to the reader), "contact error" (the chip does not power on),
 * "contactless many" (several cards at once) or "remove". A card is its EMV data as TAG=HEX words: each
 * 4F starts one of its applications (50, 87 and 9F12 after it belong to that application), LOG= and
 * LOADLOG= give 45-byte records of its transaction log and load log, every other tag is card data (5A,
 * 57, 5F24, 5F34, 82, 9F10, 9F36 ATC, 9F79 e-cash balance, DF4F load log format, 9F61/9F62 cardholder
 * ID...). A card is kept by its number for the run: its ATC, e-cash balance and logs carry over from
 * one presentation to the next.
 * <p>
 * A kernel run (emv_process) is stepped: it stops at each request the program answers (1 application
 * choice, 2 cardholder ID check, 3 PIN, 4 amount, 5 another card), goes on at the next call, and ends with
 * 0 (the cryptogram in 9F26/9F27) or a negative error. The options of a run: 1 the program answers
 * requests, 2 the PIN is asked through the program, 4 read the card only, 8 the load log for the card's
 * records, 16 e-cash, 32 the terminal can go online.
 */
public class EMVKernelInterface {
    private static final String TAG = "EMV";
    private static final Map<Integer, byte[]> tags = new HashMap<>();
    private static final List<byte[]> aids = new ArrayList<>();
    private static final List<byte[]> capks = new ArrayList<>();
    private static int forceOnline, onlineResult = -1, candidate = -1, idCheckResult = -1;
    private static byte[] issuerData;
    private static final SecureRandom random = new SecureRandom();

    /** The cards seen in this run, by card number. */
    private static final Map<String, Card> cards = new HashMap<>();
    private static Card card;
    private static int cardType = -1;
    /** The kernel run: its stage, the applications the terminal and the card share, the chosen one. */
    private static int stage, options;
    private static List<Map<Integer, byte[]>> candidates = new ArrayList<>();

    private static class Card {
        final Map<Integer, byte[]> data = new LinkedHashMap<>();
        final List<Map<Integer, byte[]>> apps = new ArrayList<>();
        final List<byte[]> log = new ArrayList<>();
        final List<byte[]> loadLog = new ArrayList<>();
    }

    public static synchronized int emv_trans_initialize() {
        tags.clear();
        forceOnline = 0;
        onlineResult = candidate = idCheckResult = -1;
        stage = 0;
        candidates = new ArrayList<>();
        return 0;
    }

    public static synchronized int emv_set_force_online(int flag) {
        forceOnline = flag;
        return 0;
    }

    public static synchronized int emv_set_tag_data(int tag, byte[] value, int len) {
        tags.put(tag, Arrays.copyOf(value, len));
        return 0;
    }

    /** Copies the tag's value into buf; returns its length, -1 when absent. */
    public static synchronized int emv_get_tag_data(int tag, byte[] buf, int len) {
        byte[] v = tags.get(tag);
        if (v == null) {
            return -1;
        }
        int n = Math.min(v.length, len);
        System.arraycopy(v, 0, buf, 0, n);
        return n;
    }

    public static synchronized int emv_is_tag_present(int tag) {
        return tags.containsKey(tag) ? 0 : -1;
    }

    /**
     * The host's answer to the cryptogram: approved (result 1, "00") gives a TC, else an AAC. The
     * issuer's scripts in the data (templates 71/72, commands 86) run on the card: a PUT DATA of 9F79
     * sets its e-cash balance and adds a load log record; their result goes to DF31.
     */
    public static synchronized int emv_set_online_result(int result, byte[] respCode, byte[] iccData, int len) {
        onlineResult = result;
        tags.put(0x8A, Arrays.copyOf(respCode, 2));
        issuerData = iccData == null ? null : Arrays.copyOf(iccData, len);
        if (card == null || !Arrays.equals(tags.get(0x9F27), new byte[] { (byte) 0x80 })) {
            return -1;
        }
        Map<Integer, byte[]> issuer = parse(issuerData, 0, issuerData == null ? 0 : issuerData.length);
        for (int template : new int[] { 0x71, 0x72 }) {
            byte[] script = issuer.get(template);
            if (script != null) {
                runScript(parse(script, 0, script.length));
            }
        }
        boolean approved = result == 1 && respCode[0] == '0' && respCode[1] == '0';
        generateAc(approved ? 0x40 : 0x00);
        return 0;
    }

    public static synchronized int emv_aidparam_clear() {
        aids.clear();
        return 0;
    }

    public static synchronized int emv_aidparam_add(byte[] aid, int len) {
        aids.add(Arrays.copyOf(aid, len));
        return aids.size();
    }

    public static synchronized int emv_capkparam_clear() {
        capks.clear();
        return 0;
    }

    public static synchronized int emv_capkparam_add(byte[] capk, int len) {
        capks.add(Arrays.copyOf(capk, len));
        return capks.size();
    }

    /** The card's transaction log (or load log, option 8 of the run), latest first, 45 bytes a record; returns the count. */
    public static synchronized int emv_get_card_record(byte[] buf, int len) {
        if (card == null) {
            return 0;
        }
        List<byte[]> log = (options & 8) != 0 ? card.loadLog : card.log;
        int n = 0;
        for (int i = log.size() - 1; i >= 0 && (n + 1) * 45 <= len; i--, n++) {
            System.arraycopy(log.get(i), 0, buf, n * 45, Math.min(45, log.get(i).length));
        }
        return n;
    }

    public static int emv_get_kernel_type() {
        return 0;
    }

    public static synchronized int emv_set_candidate_list_result(int index) {
        candidate = index;
        return 0;
    }

    public static synchronized int emv_set_id_check_result(int pass) {
        idCheckResult = pass;
        return 0;
    }

    /** 1 contact, 2 contactless; -1 with no card in a reader. */
    public static synchronized int get_card_type() {
        return card == null ? -1 : cardType;
    }

    /**
     * Waits up to timeoutMs for a presentation to the open readers (1 contact, 2 contactless): 0 a
     * card, 1 the card removed, 9 a chip that does not power on, 10 several cards; -1 nothing.
     */
    public static int poll_card(int readers, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            int event = present(readers);
            if (event >= 0) {
                return event;
            }
            try {
                Thread.sleep(Math.max(0, Math.min(50, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                return -1;
            }
        } while (System.currentTimeMillis() < end);
        return -1;
    }

    /** The applications the card and the terminal share, as the menu lists them: [length][label] each; returns the count. */
    public static synchronized int emv_get_candidate_list(byte[] buf, int len) {
        int pos = 0;
        for (Map<Integer, byte[]> app : candidates) {
            byte[] label = app.containsKey(0x50) ? app.get(0x50)
                    : FieldPadder.toHexString(app.get(0x4F), false).getBytes(StandardCharsets.US_ASCII);
            if (pos + 1 + label.length > len) {
                break;
            }
            buf[pos++] = (byte) label.length;
            System.arraycopy(label, 0, buf, pos, label.length);
            pos += label.length;
        }
        return candidates.size();
    }

    /** Runs the kernel on the card to its next request (1 to 5) or its end (0); negative: no card (-1), no shared application (-2). */
    public static synchronized int emv_process(int runOptions) {
        options = runOptions;
        boolean ask = (options & 1) != 0, readOnly = (options & 4) != 0;
        if (card == null) {
            return -1;
        }
        switch (stage) {
        case 0:
            candidates = new ArrayList<>();
            for (Map<Integer, byte[]> app : card.apps) {
                if (supported(app.get(0x4F))) {
                    candidates.add(app);
                }
            }
            if (candidates.isEmpty()) {
                Log.i(TAG, "no application of the card is supported");
                return ask ? 5 : -2;
            }
            stage = 1;
            if (candidates.size() > 1 && ask && candidate < 0) {
                return 1;
            }
        case 1:
            Map<Integer, byte[]> app = candidates.get(candidate >= 0 && candidate < candidates.size() ? candidate : 0);
            tags.putAll(card.data);
            tags.putAll(app);
            tags.put(0x84, app.get(0x4F));
            stage = 2;
            if (ask && !readOnly && card.data.containsKey(0x9F62) && idCheckResult < 0) {
                return 2;
            }
        case 2:
            stage = 3;
            if (!readOnly && (options & 2) != 0) {
                return 3;
            }
        case 3:
            if (ask && !readOnly && !tags.containsKey(0x9F02) && transType() == 0x00) {
                return 4;
            }
            stage = 4;
            firstAc();
        }
        return 0;
    }

    /** The first cryptogram: none when only reading; an AAC for a refund or a failed ID check; else a TC offline or an ARQC. */
    private static void firstAc() {
        tags.remove(0x9F26);
        tags.remove(0x9F27);
        if ((options & 4) != 0) {
            return;
        }
        tags.put(0x9F37, randomBytes(4));
        tags.put(0x95, new byte[] { (byte) 0x80, 0, 0, 0, 0 });
        tags.put(0x9B, new byte[] { (byte) 0xE8, 0 });
        long amount = bcd(tags.get(0x9F02));
        int type = transType();
        if (idCheckResult == 0 || type == 0x20) {
            generateAc(0x00);
        } else if (type == 0x00 && (options & 16) != 0 && amount <= bcd(card.data.get(0x9F79))
                && amount <= bcd(param(0x9F7B))) {
            card.data.put(0x9F79, bcdBytes(bcd(card.data.get(0x9F79)) - amount));
            tags.put(0x9F79, card.data.get(0x9F79));
            generateAc(0x40);
        } else if ((options & 32) != 0 || forceOnline != 0) {
            generateAc(0x80);
        } else if (type == 0x00 && amount <= binary(param(0x9F1B))) {
            generateAc(0x40);
        } else {
            generateAc(0x00);
        }
    }

    /** A cryptogram of the given type (9F27 80 ARQC, 40 TC, 00 AAC) over the transaction's data, with the next ATC; a TC is logged. */
    private static void generateAc(int type) {
        int atc = (int) binary(card.data.get(0x9F36)) + 1;
        card.data.put(0x9F36, new byte[] { (byte) (atc >> 8), (byte) atc });
        tags.put(0x9F36, card.data.get(0x9F36));
        tags.put(0x9F27, new byte[] { (byte) type });
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (int tag : new int[] { 0x9F02, 0x9F03, 0x9F1A, 0x95, 0x5F2A, 0x9A, 0x9C, 0x9F37, 0x82, 0x9F36, 0x9F27, 0x5A }) {
                byte[] v = tags.get(tag);
                sha.update(v == null ? new byte[0] : v);
            }
            tags.put(0x9F26, Arrays.copyOf(sha.digest(), 8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (type == 0x40) {
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            for (int[] field : new int[][] { { 0x9A, 3 }, { 0x9F21, 3 }, { 0x9F02, 6 }, { 0x9F03, 6 }, { 0x9F1A, 2 },
                    { 0x5F2A, 2 }, { 0x9F4E, 20 }, { 0x9C, 1 }, { 0x9F36, 2 } }) {
                record.write(fixed(field[0], field[1]), 0, field[1]);
            }
            card.log.add(record.toByteArray());
        }
        Log.i(TAG, "cryptogram " + FieldPadder.toHexString(tags.get(0x9F27), false) + " "
                + FieldPadder.toHexString(tags.get(0x9F26), false));
    }

    /** Runs each command (86) of a script; PUT DATA (INS DA) of 9F79 sets the e-cash balance. */
    private static void runScript(Map<Integer, byte[]> script) {
        byte[] command = script.get(0x86);
        byte[] id = script.containsKey(0x9F18) ? script.get(0x9F18) : new byte[4];
        byte result = 0x20;
        if (command != null && command.length >= 5 + 6 && command[1] == (byte) 0xDA
                && command[2] == (byte) 0x9F && command[3] == 0x79) {
            byte[] before = card.data.get(0x9F79) == null ? new byte[6] : card.data.get(0x9F79);
            byte[] after = Arrays.copyOfRange(command, 5, 11);
            card.data.put(0x9F79, after);
            tags.put(0x9F79, after);
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            record.write(command[2]);
            record.write(command[3]);
            record.write(before, 0, 6);
            record.write(after, 0, 6);
            Map<Integer, byte[]> dol = card.data.containsKey(0xDF4F) ? dol(card.data.get(0xDF4F)) : new LinkedHashMap<>();
            for (Map.Entry<Integer, byte[]> e : dol.entrySet()) {
                record.write(fixed(e.getKey(), e.getValue()[0]), 0, e.getValue()[0]);
            }
            card.loadLog.add(Arrays.copyOf(record.toByteArray(), 45));
        } else {
            result = 0x10;
        }
        ByteArrayOutputStream df31 = new ByteArrayOutputStream();
        df31.write(result);
        df31.write(id, 0, Math.min(4, id.length));
        tags.put(0xDF31, df31.toByteArray());
    }

    /** A tag's value for a record: right-aligned numbers, left-aligned text, cut or padded to len bytes. */
    private static byte[] fixed(int tag, int len) {
        byte[] v = tags.get(tag);
        byte[] out = new byte[len];
        if (v == null) {
            return out;
        }
        if (tag == 0x9F4E) {
            Arrays.fill(out, (byte) ' ');
            System.arraycopy(v, 0, out, 0, Math.min(len, v.length));
        } else {
            int n = Math.min(len, v.length);
            System.arraycopy(v, v.length - n, out, len - n, n);
        }
        return out;
    }

    /** The value of a parameter of the first loaded AID that supports the chosen application. */
    private static byte[] param(int tag) {
        byte[] chosen = tags.get(0x4F);
        for (byte[] aid : aids) {
            Map<Integer, byte[]> p = parse(aid, 0, aid.length);
            byte[] id = p.get(0x9F06);
            if (id != null && chosen != null && startsWith(chosen, id)) {
                return p.get(tag);
            }
        }
        return null;
    }

    private static boolean supported(byte[] aid) {
        for (byte[] loaded : aids) {
            byte[] id = parse(loaded, 0, loaded.length).get(0x9F06);
            if (id != null && aid != null && startsWith(aid, id)) {
                return true;
            }
        }
        return false;
    }

    private static boolean startsWith(byte[] a, byte[] prefix) {
        return a.length >= prefix.length && Arrays.equals(Arrays.copyOf(a, prefix.length), prefix);
    }

    /** The transaction type 9C, 00 (goods) when the program set none. */
    private static int transType() {
        byte[] t = tags.get(0x9C);
        return t == null || t.length == 0 ? 0 : t[0] & 0xFF;
    }

    /** Takes the next presentation when a reader that takes it is open. */
    private static synchronized int present(int readers) {
        File file = new File(System.getProperty("hspos.icc.in",
                new File(System.getProperty("java.io.tmpdir"), "hspos-icc.txt").getPath()));
        try {
            if (!file.isFile()) {
                return -1;
            }
            List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            while (!lines.isEmpty() && lines.get(0).trim().isEmpty()) {
                lines.remove(0);
            }
            if (lines.isEmpty()) {
                return -1;
            }
            String[] words = lines.get(0).trim().split("\\s+");
            int reader = words[0].equals("contact") ? 1 : words[0].equals("contactless") ? 2 : 0;
            if (!words[0].equals("remove") && (reader & readers) == 0) {
                return -1;
            }
            lines.remove(0);
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
            Log.i(TAG, "presented: " + String.join(" ", words));
            card = null;
            cardType = -1;
            if (words[0].equals("remove")) {
                return 1;
            } else if (words.length > 1 && words[1].equals("error")) {
                return 9;
            } else if (words.length > 1 && words[1].equals("many")) {
                return 10;
            }
            Card c = new Card();
            for (int i = 1; i < words.length; i++) {
                String[] kv = words[i].split("=", 2);
                byte[] value = FieldPadder.hexToBytes(kv[1]);
                if (kv[0].equals("LOG")) {
                    c.log.add(value);
                } else if (kv[0].equals("LOADLOG")) {
                    c.loadLog.add(value);
                } else {
                    int tag = Integer.parseInt(kv[0], 16);
                    if (tag == 0x4F) {
                        c.apps.add(new LinkedHashMap<>());
                    }
                    if (!c.apps.isEmpty() && (tag == 0x4F || tag == 0x50 || tag == 0x87 || tag == 0x9F12)) {
                        c.apps.get(c.apps.size() - 1).put(tag, value);
                    } else {
                        c.data.put(tag, value);
                    }
                }
            }
            String pan = FieldPadder.toHexString(c.data.get(0x5A), false);
            card = cards.containsKey(pan) ? cards.get(pan) : c;
            cards.put(pan, card);
            cardType = reader;
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "chip card file " + file, e);
            return -1;
        }
    }

    /** BER-TLV: the tags of data[offset, offset + len) and their values. */
    private static Map<Integer, byte[]> parse(byte[] data, int offset, int len) {
        Map<Integer, byte[]> out = new LinkedHashMap<>();
        int i = offset, end = offset + len;
        while (data != null && i < end) {
            int tag = data[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                tag = tag << 8 | data[i++] & 0xFF;
            }
            int n = data[i++] & 0xFF;
            if (n == 0x81) {
                n = data[i++] & 0xFF;
            }
            out.put(tag, Arrays.copyOfRange(data, i, Math.min(i + n, end)));
            i += n;
        }
        return out;
    }

    /** A data object list: tag and one-byte length each, in order (the length as a one-byte value). */
    private static Map<Integer, byte[]> dol(byte[] data) {
        Map<Integer, byte[]> out = new LinkedHashMap<>();
        for (int i = 0; i < data.length;) {
            int tag = data[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                tag = tag << 8 | data[i++] & 0xFF;
            }
            out.put(tag, new byte[] { data[i++] });
        }
        return out;
    }

    private static long bcd(byte[] b) {
        return b == null ? 0 : Long.parseLong("0" + FieldPadder.toHexString(b, false));
    }

    private static byte[] bcdBytes(long value) {
        return FieldPadder.hexToBytes(String.format("%012d", value));
    }

    private static long binary(byte[] b) {
        long v = 0;
        for (int i = 0; b != null && i < b.length; i++) {
            v = v << 8 | b[i] & 0xFF;
        }
        return v;
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }
}
