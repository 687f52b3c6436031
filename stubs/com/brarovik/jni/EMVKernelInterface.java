// Stand-in for the terminal SDK's EMV kernel: a store of the transaction's EMV tags and of the loaded AID and CA public key parameters.
package com.brarovik.jni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * No chip card is ever read here, so the card type and the card's records stay empty; the
 * results the program hands to the kernel are kept as it hands them.
 */
public class EMVKernelInterface {
    private static final Map<Integer, byte[]> tags = new HashMap<>();
    private static final List<byte[]> aids = new ArrayList<>();
    private static final List<byte[]> capks = new ArrayList<>();
    private static int forceOnline, onlineResult = -1, candidate = -1, idCheckResult = -1;
    private static byte[] issuerData;

    public static synchronized int emv_trans_initialize() {
        tags.clear();
        forceOnline = 0;
        onlineResult = candidate = idCheckResult = -1;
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

    /** Keeps the host's answer: the response code as tag 8A, the issuer data as sent. */
    public static synchronized int emv_set_online_result(int result, byte[] respCode, byte[] iccData, int len) {
        onlineResult = result;
        tags.put(0x8A, Arrays.copyOf(respCode, 2));
        issuerData = iccData == null ? null : Arrays.copyOf(iccData, len);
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

    /** Records of the card's own transaction log: none without a card. */
    public static int emv_get_card_record(byte[] buf, int len) {
        return 0;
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
    public static int get_card_type() {
        return -1;
    }
}
