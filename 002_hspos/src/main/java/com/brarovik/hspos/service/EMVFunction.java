package com.brarovik.hspos.service;

import android.text.TextUtils;

import com.brarovik.util.AmountFormatter;
import com.brarovik.util.FieldPadder;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.db.Trans;
import com.brarovik.hspos.settings.SettingsStore;
import com.brarovik.jni.EMVKernelInterface;

import java.io.ByteArrayOutputStream;

/**
 * The EMV kernel's calls (emv_*, get_card_type, inherited) and the program's own steps that feed
 * the kernel: stored parameters, terminal data, the amount, and the chip data of a reversal.
 */
public class EMVFunction extends EMVKernelInterface {

    /** Hands the stored AIDs and CA public keys to the kernel, then the terminal data. */
    public static void loadEMVParam() {
        PosApplication app = PosApplication.getInstance();
        emv_aidparam_clear();
        emv_capkparam_clear();
        for (byte[] aid : app.aidDao.readAll(app.database)) {
            emv_aidparam_add(aid, aid.length);
        }
        for (byte[] capk : app.paramDao.readAll(app.database)) {
            emv_capkparam_add(capk, capk.length);
        }
        setEMVTermInfo();
    }

    /**
     * Terminal tags from the parameters: merchant id 9F16, terminal id 9F1C, merchant name
     * 9F4E, capabilities 9F33 and 9F40, currency 5F2A and country 9F1A.
     */
    public static void setEMVTermInfo() {
        SettingsStore params = PosApplication.getInstance().terminalParams;
        setText(0x9F16, params.getString(1));
        setText(0x9F1C, params.getString(2));
        setText(0x9F4E, params.getString(0));
        setHex(0x9F33, params.getString(13));
        setHex(0x9F40, params.getString(14));
        setHex(0x5F2A, params.getString(15));
        setHex(0x9F1A, params.getString(16));
    }

    /** Amount authorised 9F02 (6 BCD bytes) and 81 (binary), other amount 9F03 zero. */
    public static void setEMVTransAmount(int amount) {
        byte[] bcd = AmountFormatter.toBcd(amount, true);
        emv_set_tag_data(0x9F02, bcd, bcd.length);
        byte[] binary = { (byte) (amount >>> 24), (byte) (amount >>> 16), (byte) (amount >>> 8), (byte) amount };
        emv_set_tag_data(0x81, binary, binary.length);
        emv_set_tag_data(0x9F03, new byte[6], 6);
    }

    /**
     * The host's answer goes to the kernel, which finishes the transaction (second cryptogram,
     * issuer scripts); the record then takes the card's data as they now stand.
     */
    public static int emv_set_online_result(int result, byte[] respCode, byte[] iccData, int len) {
        int rc = EMVKernelInterface.emv_set_online_result(result, respCode, iccData, len);
        readEMVCardData();
        return rc;
    }

    /**
     * What the kernel read and computed goes into the record: card number, track 2, expiry
     * (YYMM), sequence number (of the transfer-in card for type 40's second card), the
     * cryptogram and its type (0 ARQC, 1 TC, 2 none or AAC), TVR, TSI, unpredictable number, AID,
     * labels, AIP, IAD, ATC, e-cash balance and the chip data of the request (field 55); a
     * transaction's TVR and TSI also go to settings 18 and 17 for the query of the last one.
     */
    public static void readEMVCardData() {
        PosApplication app = PosApplication.getInstance();
        Trans trans = app.trans;
        String track2 = hex(0x57).replace('D', '=').replaceAll("F+$", "");
        String expiry = hex(0x5F24).length() >= 4 ? hex(0x5F24).substring(0, 4) : "";
        if (trans.isTransferInCard()) {
            trans.setSecondPan(hex(0x5A).replaceAll("F+$", ""));
            trans.setSecondExpiry(expiry);
            trans.setSecondTrack2Data(track2.getBytes(), 0, track2.length());
        } else {
            trans.setPan(hex(0x5A).replaceAll("F+$", ""));
            trans.setExpiryDate(expiry);
            trans.setTrack2(track2);
            if (!hex(0x5F34).isEmpty()) {
                trans.setCsn((byte) Integer.parseInt(hex(0x5F34)));
            }
        }
        String cid = hex(0x9F27);
        trans.setCryptogramType((byte) (cid.startsWith("8") ? 0 : cid.startsWith("4") ? 1 : 2));
        if (cid.startsWith("8")) {
            trans.setArqc(hex(0x9F26));
        } else {
            trans.setTc(hex(0x9F26));
        }
        trans.setTvr(hex(0x95));
        trans.setTsi(hex(0x9B));
        trans.setUnpredictableNumber(hex(0x9F37));
        trans.setAid(hex(0x84).isEmpty() ? hex(0x4F) : hex(0x84));
        trans.setAppLabel(new String(FieldPadder.hexToBytes(hex(0x50))));
        trans.setAppName(new String(FieldPadder.hexToBytes(hex(0x9F12))));
        trans.setAip(hex(0x82));
        trans.setIad(hex(0x9F10));
        trans.setAtc(hex(0x9F36));
        if (emv_is_tag_present(0x9F79) >= 0) {
            trans.setEcBalance(Integer.parseInt("0" + hex(0x9F79)));
        }
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        for (int tag : new int[] { 0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A, 0x9C, 0x9F02, 0x5F2A, 0x82,
                0x9F1A, 0x9F03, 0x9F33, 0x84, 0x9F79 }) {
            if (emv_is_tag_present(tag) >= 0) {
                addTag(tlv, tag, null);
            }
        }
        trans.setIccData(tlv.toByteArray());
        if (emv_is_tag_present(0x95) >= 0) {
            app.terminalParams.setString(18, trans.getTvr());
            app.terminalParams.setString(17, trans.getTsi());
        }
    }

    /** A tag's value from the kernel in hex, empty when absent. */
    private static String hex(int tag) {
        byte[] value = new byte[256];
        int len = emv_get_tag_data(tag, value, value.length);
        return len < 0 ? "" : FieldPadder.toHexString(java.util.Arrays.copyOf(value, len), false);
    }

    /**
     * The chip data of a reversal (field 55): TVR 95, IFD serial 9F1E, issuer application data
     * 9F10, ATC 9F36 and script results DF31, from the kernel or else from the record.
     */
    public static void setIccRevData() {
        Trans trans = PosApplication.getInstance().trans;
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        addTag(tlv, 0x95, trans.getTvr());
        addTag(tlv, 0x9F1E, null);
        addTag(tlv, 0x9F10, trans.getIad());
        addTag(tlv, 0x9F36, trans.getAtc());
        addTag(tlv, 0xDF31, trans.getScriptResult());
        trans.setReversalData(tlv.toByteArray());
    }

    private static void addTag(ByteArrayOutputStream tlv, int tag, String recordHex) {
        byte[] value = new byte[128];
        int len = emv_get_tag_data(tag, value, value.length);
        if (len < 0) {
            if (TextUtils.isEmpty(recordHex)) {
                return;
            }
            value = FieldPadder.hexToBytes(recordHex);
            len = value.length;
        }
        if (tag > 0xFF) {
            tlv.write(tag >> 8);
        }
        tlv.write(tag);
        tlv.write(len);
        tlv.write(value, 0, len);
    }

    private static void setText(int tag, String s) {
        if (!TextUtils.isEmpty(s)) {
            byte[] b = s.getBytes();
            emv_set_tag_data(tag, b, b.length);
        }
    }

    private static void setHex(int tag, String s) {
        if (!TextUtils.isEmpty(s)) {
            byte[] b = FieldPadder.hexToBytes(s);
            emv_set_tag_data(tag, b, b.length);
        }
    }
}
