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
