/*
 * Packs the current transaction held by the PosApplication singleton into ISO 8583-style bitmap
 * messages and parses the host's replies back into it. packMessage picks a trace number and a
 * header kind from the phase. buildMessage then writes a fixed prefix, the message type and every
 * field BitmapTable lists, through setField into the shared PacketBuffer. unpack checks the
 * reply's message type against the header of the last build, walks the reply bitmap and lets
 * saveField read, verify and store each field. All state is static and shared, so a reply must be
 * unpacked right after the build of its own request.
 */
package com.brarovik.hspos.iso;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.brarovik.hspos.api.EnumTransErrCode;
import com.brarovik.hspos.bank.DefaultBytes;
import com.brarovik.hspos.bank.PosApplication;
import com.brarovik.hspos.db.AidParam;
import com.brarovik.hspos.db.CapkParam;
import com.brarovik.hspos.db.Trans;
import com.brarovik.hspos.settlement.SettlementTotals;
import com.brarovik.hspos.settings.SettingsStore;
import com.brarovik.jni.JbigInterface;
import com.brarovik.jni.TmkSecuritModInterface;
import com.brarovik.util.AmountFormatter;
import com.brarovik.util.ArrayUtil;
import com.brarovik.util.FieldPadder;
import com.brarovik.util.HexUtils;
import com.brarovik.util.NumberUtils;
import com.brarovik.util.TlvUtils;

import java.io.UnsupportedEncodingException;

/**
 * Every member is static: one PacketBuffer, one header and one pair of error flags serve all
 * calls, so building and parsing must not run for two messages at once.
 */
public class IsoPackager implements DefaultBytes {
    private static final PosApplication app = PosApplication.getInstance();
    /**
     * Terminal settings, read and written by numeric id. For example id 2 is sent as field 41 and
     * id 1 as field 42, and saveField compares both with the values the reply echoes.
     */
    private static final SettingsStore messages = app.terminalParams;
    /**
     * Two-byte message type of the last built request, written in buildMessage. unpack accepts a
     * reply only if its type matches this, with 16 added to the second byte.
     */
    private static byte[] header;
    /**
     * Packed processing code of the last request. It is set only when the field list includes
     * field 3, and saveField requires a reply's field 3 to match it byte for byte.
     */
    private static byte[] processCode;
    /**
     * Single buffer used both to assemble requests, reset at each build, and to hold a reply
     * during unpack, which rewinds it and copies the reply in.
     */
    private static PacketBuffer packer;
    /**
     * Array from packer.getBuffer(), taken at the start of each build; buildMessage writes the
     * fixed prefix and the length prefix straight into it.
     */
    private static byte[] packedMessage = null;
    /**
     * Byte count reported by packer.getLength() after the last build. It includes the two length
     * bytes but not the eight MAC bytes that the length prefix counts.
     */
    private static int packedLength = 0;
    /**
     * Set by saveField when the reply's PAN or trace number differs from what was sent. Both flags
     * are cleared at the start of unpack and only become errors when field 39 reports approval.
     */
    private static boolean panError = false;
    private static boolean traceError = false;

    public static byte[] getPackedMessage() {
        return packedMessage;
    }

    public static int getPackedLength() {
        return packedLength;
    }

    static {
        // Runs once at class load and allocates the two-byte header and the shared buffer that
        // every build and unpack reuse.
        header = new byte[2];
        packer = new PacketBuffer();
    }

    // Stores a CA public key received in a parameter download
    private static void saveCapk(byte[] data) {
        // The first byte of data is dropped and the rest is searched tag by tag with
        // TlvUtils.findValue. Tags are written as signed bytes, so {-33, 2} is DF02 and {-97, 6}
        // is 9F06. Modulus, RID, exponent and checksum are stored as hex text and the expiry as
        // text in the platform charset. Index and both algorithm values keep only the first byte
        // of their value.
        CapkParam capk = app.capkParam;
        byte[] tlv = new byte[data.length - 1];
        System.arraycopy(data, 1, tlv, 0, tlv.length);
        capk.setModulus(HexUtils.toHexString(TlvUtils.findValue(tlv, new byte[]{-33, 2})));
        capk.setRid(HexUtils.toHexString(TlvUtils.findValue(tlv, new byte[]{-97, 6})));
        capk.setIndex(TlvUtils.findValue(tlv, new byte[]{-97, 34})[0]);
        byte[] expiry = TlvUtils.findValue(tlv, new byte[]{-33, 5});
        capk.setExpiryDate(new String(expiry));
        capk.setHashAlgorithm(TlvUtils.findValue(tlv, new byte[]{-33, 6})[0]);
        capk.setAlgorithm(TlvUtils.findValue(tlv, new byte[]{-33, 7})[0]);
        capk.setExponent(HexUtils.toHexString(TlvUtils.findValue(tlv, new byte[]{-33, 4})));
        capk.setChecksum(HexUtils.toHexString(TlvUtils.findValue(tlv, new byte[]{-33, 3})));
    }

    // Entries are prefixed with a two-digit length
    private static void saveDownloadList(byte[] data) {
        // Layout: byte 0 is the status, bytes 1 to 3 a three-digit count that is stored plus one,
        // then entries, each preceded by two length digits. The first length pair sits at offset
        // 4, and an entry of length 12 moves the offset from 6 to 18.
        app.trans.setDownloadStatus(data[0]);
        byte[] countBytes = new byte[3];
        System.arraycopy(data, 1, countBytes, 0, 3);
        app.trans.setDownloadCount(NumberUtils.parseNumber(countBytes, 0, 10, false) + 1);
        int offset = 4;
        byte[] lengthBytes = new byte[2];
        // The loop stops only when offset reaches the data length, so the length pairs must tile
        // the data exactly. A length running past the end makes System.arraycopy throw, and unpack
        // reports that as UnpackMsgtypeError.
        while (data.length > offset) {
            System.arraycopy(data, offset, lengthBytes, 0, 2);
            offset += 2;
            int entryLength = NumberUtils.parseNumber(lengthBytes, 0, 10, false);
            byte[] entry = new byte[entryLength];
            System.arraycopy(data, offset, entry, 0, entry.length);
            offset += entryLength;
            // Each entry is added to app.downloadList as text, in the order received.
            app.downloadList.addEntry(FieldPadder.bytesToString(entry));
        }
    }

    // Stores AID parameters received as two-byte-tag TLV
    private static void saveAid(byte[] data) {
        // Each entry is a two-byte tag, a one-byte length and the value, read from byte 1 on; byte
        // 0 is skipped. Only the tags matched below are stored, and all others are stepped over by
        // their length.
        AidParam aid = app.aidParam;
        int lengthPos;
        int valuePos;
        // The next tag starts right after the value. With a tag at 1 and length 5, lengthPos is 3,
        // valuePos is 4 and the next tag begins at 9.
        for (int tagPos = 1; tagPos < data.length; tagPos = valuePos + data[lengthPos]) {
            lengthPos = tagPos + 2;
            valuePos = tagPos + 3;
            // Both tag bytes are combined big-endian into an int, so 9F 06 gives 0x9F06 = 40710,
            // the first case label.
            switch ((data[tagPos] & 0xff) << 8 | data[tagPos + 1] & 0xff) {
                case 40710: // 9F06
                    aid.setAid(HexUtils.toHexStringRange(data, valuePos, data[lengthPos]));
                    break;
                case 40712: // 9F08
                // 9F08 and 9F09 both land in the application version, so when both are present the
                // one later in the data wins.
                case 40713: // 9F09
                    aid.setAppVersion(HexUtils.toHexStringRange(data, valuePos, data[lengthPos]));
                    break;
                case 40731: // 9F1B
                    {
                        // Multi-byte numeric values are copied into their own array of exactly the
                        // encoded length before conversion. Single-byte values such as DF01 and
                        // DF16 to DF18 are read straight from valuePos.
                        byte[] value = new byte[data[lengthPos]];
                        System.arraycopy(data, valuePos, value, 0, value.length);
                        aid.setFloorLimit(NumberUtils.toNumber(value));
                        break;
                    }
                case 40827: // 9F7B
                    {
                        byte[] value = new byte[data[lengthPos]];
                        System.arraycopy(data, valuePos, value, 0, value.length);
                        // 9F7B, DF19, DF20 and DF21 go through AmountFormatter.parseAmount, while
                        // 9F1B and DF15 go through NumberUtils.toNumber.
                        aid.setEcTransLimit(AmountFormatter.parseAmount(value));
                        break;
                    }
                case 57089: // DF01
                    aid.setPartialMatch(data[valuePos]);
                    break;
                case 57105: // DF11
                    aid.setTacDefault(HexUtils.toHexStringRange(data, valuePos, data[lengthPos]));
                    break;
                case 57106: // DF12
                    aid.setTacOnline(HexUtils.toHexStringRange(data, valuePos, data[lengthPos]));
                    break;
                case 57107: // DF13
                    aid.setTacDenial(HexUtils.toHexStringRange(data, valuePos, data[lengthPos]));
                    break;
                case 57108: // DF14
                    aid.setDefaultDdol(HexUtils.toHexStringRange(data, valuePos, data[lengthPos]));
                    break;
                case 57109: // DF15
                    {
                        byte[] value = new byte[data[lengthPos]];
                        System.arraycopy(data, valuePos, value, 0, value.length);
                        aid.setThresholdValue(NumberUtils.toNumber(value));
                        break;
                    }
                case 57110: // DF16
                    aid.setMaxTargetPercent(data[valuePos]);
                    break;
                case 57111: // DF17
                    aid.setTargetPercent(data[valuePos]);
                    break;
                case 57112: // DF18
                    aid.setOnlinePinSupported(data[valuePos]);
                    break;
                case 57113: // DF19
                    {
                        byte[] value = new byte[data[lengthPos]];
                        System.arraycopy(data, valuePos, value, 0, value.length);
                        aid.setClFloorLimit(AmountFormatter.parseAmount(value));
                        break;
                    }
                case 57120: // DF20
                    {
                        byte[] value = new byte[data[lengthPos]];
                        System.arraycopy(data, valuePos, value, 0, value.length);
                        aid.setClTransLimit(AmountFormatter.parseAmount(value));
                        break;
                    }
                case 57121: // DF21
                    {
                        byte[] value = new byte[data[lengthPos]];
                        System.arraycopy(data, valuePos, value, 0, value.length);
                        aid.setCvmLimit(AmountFormatter.parseAmount(value));
                        break;
                    }
                default:
                    break;
            }
        }
        // These five values are fixed after the loop and do not come from the download; none of
        // their tags is parsed above.
        aid.setTransCurrencyCode("0156");
        aid.setCurrencyExponent((byte) 2);
        aid.setTdol("");
        aid.setAcquirerIdentifier("");
        aid.setMerchantCategoryCode("");
    }

    /**
     * Entry point for parsing a reply. It only forwards to unpack, so the same ordering rule
     * applies: call it after the build of the matching request.
     */
    public static int unpackMessage(byte[] response, int length) {
        return unpack(response, length);
    }

    /**
     * Chooses the header kind and trace handling from the phase, then builds. Phase 2, and phase 3
     * with type 85, select the reversal header; phase 6 selects the batch-upload header. Any other
     * phase keeps both flags false and leaves the trace as it is. Returns true only when
     * buildMessage reports a positive length.
     */
    public static boolean packMessage() {
        boolean revMsgOk = false;
        boolean batchUpload = false;
        byte phase = app.getPhase();
        int type = app.getTransType();
        int code = app.trans.getTransCode();
        switch (phase) {
        case 1:
            // In phase 1 a trace is taken from setting 22 only when none has been set yet, so a
            // repeated build keeps its number.
            if (app.trans.getTrace() == 0)
                app.trans.setTrace(messages.getInt(22));
            break;
        case 2:
            revMsgOk = true;
            break;
        case 3:
            if (type == 85) {
                revMsgOk = true;
            } else {
                // In phase 3, codes 43 and 44 keep their existing trace; every other non-reversal
                // code takes the current value of setting 22.
                if (code != 43 && code != 44) {
                    app.trans.setTrace(messages.getInt(22));
                }
            }
            break;
        case 6:
            // Batch upload always sets the flag, but only types 62 and 68 take a new trace first.
            if (type == 62 || type == 68) {
                app.trans.setTrace(messages.getInt(22));
            }
            batchUpload = true;
        }

        if (buildMessage(revMsgOk, batchUpload) > 0) {
            return true;
        }

        return false;
    }

    public static int buildMessage(boolean revMsgOk, boolean batchUpload) {
        // The buffer is reset and zeroed first, so any prefix byte not written below, and anything
        // left by an earlier longer message, is zero.
        packer.reset();
        packedMessage = packer.getBuffer();
        ArrayUtil.fill((byte)0, packedMessage);

        // Prefix layout: bytes 0–1 hold the length (filled at the end), bytes 2–6 five bytes of
        // setting 5, bytes 7–9 two fixed characters and a zero, and bytes 10–12 three bytes from
        // the fixed terminal info string. The message type starts at byte 13.
        ArrayUtil.copyInto(packedMessage, 2, messages.getBytes(5), 5);
        packedMessage[7] = 'a';
        packedMessage[8] = '1';
        packedMessage[9] = 0;

        byte[] termInfo = FieldPadder.hexToBytes("V311614");
        ArrayUtil.copyInto(packedMessage, 10, termInfo, 3);
        // Fields are appended from here. setField writes through packer, so its position must sit
        // past the 13-byte prefix before field 0 is written.
        packer.setPosition((short) 13);

        Trans trans = app.trans;
        byte phase = app.getPhase();
        int type = app.getTransType();
        int code = trans.getTransCode();
        byte mode = trans.getEntryMode();

        String pan = trans.getPan();
        byte pinType = trans.getPinMode();
        String track2 = trans.getTrack2();
        String track3 = trans.getTrack3();
        String expiryDate = trans.getExpiryDate();
        boolean hasMac = false;

        // For type 44 with code 41, or phase 1 with code 40, the card data comes from the second
        // card and the PIN mode is forced to 32. Field 22 in phase 1 with code 40, and field 53,
        // still read the first card's values from trans directly.
        if (type == 44 && code == 41 || phase == 1 && code == 40) {
            pan = trans.getSecondPan();
            mode = trans.getSecondEntryMode();
            pinType = (byte)32;
            track2 = trans.getSecondTrack2();
            track3 = trans.getSecondTrack3();
            expiryDate = trans.getSecondExpiryDate();
        }

        // For the listed types the type number replaces the transaction code when choosing the
        // message type and the field list. Field 3 and the field rules below still use code.
        int provisionalCode = code;
        if (type == 56 || type == 58 || type == 57 || type == 62 || type == 66 || type == 67 || type == 65 || type == 61) {
            provisionalCode = type;
        }

        // Header precedence: batch upload gives 03 20, a reversal gives 04 00, and anything else
        // gets TransactionTable's four digits packed into two BCD bytes. The result stays in
        // header for the reply check in unpack.
        if (batchUpload) {
            header[0] = 3;
            header[1] = 32;
        } else if (revMsgOk) {
            header[0] = 4;
            header[1] = 0;
        } else {
            HexUtils.packBcd(TransactionTable.getMessageType(provisionalCode), 0, header, 0, 4, 0);
        }

        // Field 0 carries the message type and field 1 an eight-byte zero placeholder for the
        // bitmap. setField records presence in packer.fieldPresent only for fields 2 and up.
        setField(0, header, 0);

        byte[] bitmapPad = new byte[8];
        setField(1, bitmapPad, 0);
        // The loop starts at index 1, so element 0 of the list is never packed as a field. Fields
        // missing from the switch are skipped silently.
        int[] fieldList = BitmapTable.findBitmap(provisionalCode);

        for (int field = 1; field < fieldList.length; ++field) {
            byte[] payload;
            int panLen = 0;
            byte[] scratch = null;

            switch (fieldList[field]) {
            case 2:
                panLen = pan.length();
                // The PAN goes out as packed BCD whenever it is non-empty and the entry mode is
                // not 2, and always for type 58, even when empty. Its length argument is the digit
                // count, e.g. 19 digits in 10 bytes.
                if (panLen > 0 && mode != 2 || type == 58) {
                    byte[] panData = new byte[(panLen + 1) / 2];
                    HexUtils.packBcd(pan.getBytes(), 0, panData, 0, panLen, 0);
                    setField(2, panData, panLen);
                }
                break;
            case 3:
                // Six digits are packed into three bytes and kept in the static field, so
                // saveField can check the reply's field 3 against them.
                processCode = new byte[3];
                HexUtils.packBcd(TransactionTable.getProcessCode(code), 0, processCode, 0, 6, 0);
                setField(3, processCode, 0);
                break;
            case 4:
                // A zero or negative amount leaves field 4 out. Otherwise the 12-character amount
                // text is packed into 6 BCD bytes.
                if (trans.getAmount() > 0) {
                    byte[] amountPacked = new byte[6];
                    HexUtils.packBcd(AmountFormatter.toAmountBytes(trans.getAmount(), false), 0, amountPacked, 0, 12, 0);
                    setField(4, amountPacked, 0);
                }
                break;
            case 11:
                // The trace from getTraceNo becomes three BCD bytes, i.e. six digits; saveField
                // compares the reply's field 11 with the same getter.
                byte[] traceField = NumberUtils.toBcd(trans.getTraceNo(), 3);
                setField(11, traceField, 0);
                break;
            case 12:
                // Time and date are sent only when they have exactly 6 and 4 characters; any other
                // length omits the field.
                if (trans.getTime().length() == 6) {
                    byte[] timePacked = new byte[3];
                    HexUtils.packBcd(trans.getTime().getBytes(), 0, timePacked, 0, 6, 0);
                    setField(12, timePacked, 0);
                }
                break;
            case 13:
                if (trans.getDate().length() == 4) {
                    byte[] datePacked = new byte[2];
                    HexUtils.packBcd(trans.getDate().getBytes(), 0, datePacked, 0, 4, 0);
                    setField(13, datePacked, 0);
                }
                break;
            case 14:
                // The expiry is omitted for entry mode 2 and whenever it is not four characters.
                if (mode != 2) {
                    if (expiryDate.length() == 4) {
                        byte[] expPacked = new byte[2];
                        HexUtils.packBcd(expiryDate.getBytes(), 0, expPacked, 0, 4, 0);
                        setField(14, expPacked, 0);
                    }
                }
                break;
            case 15:
                // The first two bytes of the settle date's hex form are sent. With no settle date
                // two zero bytes go out, except for type 58, where the break leaves the switch and
                // omits the field.
                scratch = new byte[2];
                if (!TextUtils.isEmpty(trans.getSettleDate())) {
                    payload = FieldPadder.hexToBytes(trans.getSettleDate());
                    System.arraycopy(payload, 0, scratch, 0, 2);
                } else {
                    if (type == 58) {
                        break;
                    }
                }
                setField(15, scratch, 0);
                break;
            case 20:
                scratch = null;
                // Source priority: code 75 with an auth code sends that code; otherwise code 84
                // sends setting 27 padded to six digits; otherwise any stored field 20 data is
                // sent. With none of them the field is omitted.
                if (code == 75 && !TextUtils.isEmpty(app.trans.getAuthCode())) {
                    scratch = app.trans.getAuthCode().getBytes();
                } else if (app.trans.getTransCode() == 84) {
                    int vendorState = app.terminalParams.getInt(27);
                    scratch = FieldPadder.padNumber(vendorState, 6).getBytes();
                } else if (!TextUtils.isEmpty(app.trans.getField20Data())) {
                    scratch = app.trans.getField20Data().getBytes();
                }

                if (scratch != null) {
                    setField(20, scratch, scratch.length);
                }
                break;
            case 22:
                scratch = new byte[2];
                // Codes 24 and 25 force entry mode 146 and write it back to trans, so later steps
                // see the changed mode. Phase 1 with code 40 uses the stored entry and PIN modes,
                // not the second card's; all other cases use the locals chosen above.
                if (code == 24 || code == 25) {
                    trans.setEntryMode((byte)146);
                    scratch[0] = (byte)146;
                } else if (phase == 1 && code == 40) {
                    scratch[0] = trans.getEntryMode();
                } else {
                    scratch[0] = mode;
                }

                if (phase == 1 && code == 40) {
                    scratch[1] = trans.getPinMode();
                } else {
                    scratch[1] = pinType;
                }

                setField(22, scratch, 0);
                break;
            case 23:
                // Sent only with a non-negative sequence number and either entry mode -104, 7 or
                // 5, or code 40. The number goes in the second byte after a zero byte.
                if (trans.getCardSeqNo() >= 0 && (mode == -104 || mode == 7 || mode == 5 || code == 40)) {
                    scratch = new byte[2];
                    scratch[1] = trans.getCardSeqNo();
                    setField(23, scratch, 0);
                }
                break;
            case 25:
                // Code 75 fills two bytes from TmkSecuritModInterface.GetTmkType; all other codes
                // send the single condition code from the type info.
                if (trans.getTransCode() == 75) {
                    scratch = new byte[2];
                    TmkSecuritModInterface.GetTmkType(scratch);
                } else {
                    scratch = new byte[1];
                    scratch[0] = trans.getTypeInfo().conditionCode;
                }

                setField(25, scratch, 0);
                break;
            case 26:
                // Sent only when a PIN block exists with PIN mode 16 and the phase is not 2. The
                // same rule, plus an eight-byte block, decides field 52.
                if (trans.getPinBlock() != null && trans.getPinMode() == 16) {
                    if (phase != 2) {
                        scratch = new byte[1];
                        scratch[0] = 18;
                        setField(26, scratch, 0);
                    }
                }
                break;
            case 32:
                // The acquirer id is sent as hex bytes, with its character count as the length.
                if (!TextUtils.isEmpty(trans.getAcquirerId())) {
                    payload = FieldPadder.hexToBytes(trans.getAcquirerId());
                    setField(32, payload, trans.getAcquirerId().length());
                }
                break;
            case 35:
                // Tracks 2 and 3 are sent only in phase 3, or in phase 6 with the listed codes,
                // and never for entry mode 1. They are packed like the PAN, so a 37-character
                // track gives 19 bytes and length 37.
                if (!TextUtils.isEmpty(track2) && (phase == 3 || phase == 6 && (code == 3 || code == 48 || code == 53 || code == 6 || code == 36 || code == 23)) && mode != 1) {
                    byte[] t2payload = new byte[(track2.length() + 1) / 2];
                    HexUtils.packBcd(track2.getBytes(), 0, t2payload, 0, track2.length(), 0);
                    setField(35, t2payload, track2.length());
                }
                break;
            case 36:
                if (!TextUtils.isEmpty(track3) && (phase == 3 || phase == 6 && (code == 3 || code == 48 || code == 53 || code == 6 || code == 36 || code == 23)) && mode != 1) {
                    byte[] t3payload = new byte[(track3.length() + 1) / 2];
                    HexUtils.packBcd(track3.getBytes(), 0, t3payload, 0, track3.length(), 0);
                    setField(36, t3payload, track3.length());
                }
                break;
            case 37:
                // The reference number is left out of reversal messages even when it is known.
                if (trans.getRrn().length() > 0 && !revMsgOk) {
                    setField(37, trans.getRrn().getBytes(), 0);
                }
                break;
            case 38:
                // On a reversal whose reason has any of its high four bits set, codes other than 7
                // and 8 prefer the current auth code. Codes 7 and 8 send the original one, first
                // copying the current code into it when it is empty. A reversal with only low bits
                // set falls to the second branch, which prefers the original code and skips code 9
                // with auth method 2.
                if (revMsgOk && (trans.getReversalReason() & 240) != 0) {
                    if (code != 7 && code != 8) {
                        if (trans.getAuthCode().length() > 0) {
                            setField(38, trans.getAuthCode().getBytes(), 0);
                        } else if (trans.getOrigAuthCode().length() > 0) {
                            setField(38, trans.getOrigAuthCode().getBytes(), 0);
                        }
                    } else {
                        if (TextUtils.isEmpty(trans.getOrigAuthCode())) {
                            trans.setOrigAuthCode(trans.getAuthCode());
                        }
                        setField(38, trans.getOrigAuthCode().getBytes(), 0);
                    }
                } else if (code != 9 || trans.getAuthMethod() != 2) {
                    if (trans.getOrigAuthCode().length() > 0) {
                        setField(38, trans.getOrigAuthCode().getBytes(), 0);
                    } else if (trans.getAuthCode().length() > 0) {
                        setField(38, trans.getAuthCode().getBytes(), 0);
                    }
                }
                break;
            case 39:
                // Only reversals carry field 39: the reason byte is expanded by
                // HexUtils.expandBcd, stored as the response code and sent from there.
                if (revMsgOk) {
                    scratch = new byte[1];
                    scratch[0] = trans.getReversalReason();
                    trans.setResponseCode(HexUtils.expandBcd(scratch));
                    setField(39, trans.getResponseCode(), 0);
                }
                break;
            case 41:
                // Terminal and merchant ids come from settings 2 and 1 and are omitted when empty.
                // The reply must echo them unless the code is 75.
                String term = messages.getString(2);
                if (term.length() > 0) {
                    setField(41, term.getBytes(), 0);
                }
                break;
            case 42:
                String merchant = messages.getString(1);
                if (merchant.length() > 0) {
                    setField(42, merchant.getBytes(), 0);
                }
                break;
            case 46:
                String field46 = app.trans.getField46Data();
                if (!TextUtils.isEmpty(field46)) {
                    setField(46, field46.getBytes(), field46.length());
                }
                break;
            case 48:
                // Fields 48, 55 and 60 to 63 have their own builders below, each reading the same
                // shared trans and settings.
                packField48(batchUpload);
                break;
            case 49:
                // The currency code is sent whenever field 49 is listed, as the raw bytes of the
                // stored text.
                setField(49, trans.getCurrencyCode().getBytes(), 0);
                break;
            case 52:
                // An eight-byte PIN block with PIN mode 16 is sent outside phase 2; any other
                // length leaves field 52 out.
                if (trans.getPinBlock() != null && trans.getPinBlock().length == 8 && trans.getPinMode() == 16 && phase != 2) {
                    setField(52, trans.getPinBlock(), 0);
                }
                break;
            case 53:
                // Sent when a usable PIN block or a non-empty track 2 with entry mode not 1
                // exists, and only in phase 3, or in phase 6 with codes 3 or 6. These checks read
                // trans directly, not the second-card locals.
                if ((trans.getPinBlock() != null && trans.getPinBlock().length == 8 && trans.getPinMode() == 16
                        || !TextUtils.isEmpty(trans.getTrack2()) && trans.getEntryMode() != 1)
                        && (phase == 3 || phase == 6 && (code == 3 || code == 6))) {
                    scratch = new byte[8];
                    // First byte: 6 when there is no PIN block, the PIN mode is 32 or the code is
                    // 41. Otherwise it is 38 when a PAN exists and the entry mode is not 0x96,
                    // else 22. The other seven bytes stay zero.
                    scratch[0] = (byte) (trans.getPinBlock() != null && trans.getPinMode() != 32 && trans.getTransCode() != 41
                            ? trans.getPan().length() > 0 && (byte) (trans.getEntryMode() & 0xff) != -106 ? 38 : 22 : 6);
                    setField(53, scratch, 0);
                }
                break;
            case 54:
                // The extra amount is always sent as its 12-character amount text, with that
                // length.
                scratch = AmountFormatter.toAmountBytes(trans.getExtraAmount(), false);
                setField(54, scratch, scratch.length);
                break;
            case 55:
                packField55(revMsgOk);
                break;
            case 60:
                packField60();
                break;
            case 61:
                packField61(revMsgOk);
                break;
            case 62:
                packField62(revMsgOk);
                break;
            case 63:
                packField63();
                break;
            case 64:
                // No bytes are written for field 64 here. The flag tells trans and packer a MAC is
                // expected, and the length prefix below counts eight bytes for it. Batch uploads
                // never take a MAC.
                hasMac = !batchUpload;
                break;
            default:
                break;
            }
        }

        trans.setHasMac(hasMac);
        packer.setHasMac(hasMac);
        // packedLength counts the whole buffer from byte 0; for example 150 bytes with a MAC give
        // a prefix of 150 - 2 + 8 = 156.
        packedLength = packer.getLength();
        // The two leading length bytes exclude themselves and include the MAC when present
        System.arraycopy(NumberUtils.shortToBytes((short) (packedLength - 2 + (hasMac ? 8 : 0))), 0, packedMessage, 0, 2);
        return packedLength;
    }

    /**
     * Field 48 depends first on the type and then on the code. Type 62 sends batch records during
     * upload, type 59 settlement totals and type 68 a four-digit count; codes 9, 15, 34, 40 and 41
     * send small fixed values. Length arguments count digits or bytes, as setField's format for
     * field 48 requires.
     */
    private static void packField48(boolean batchUpload) {
        int offset = 0;
        byte[] countBytes = new byte[4];
        byte[] totals = new byte[62];
        Trans trans = app.trans;
        int code = app.trans.getTransCode();
        if (app.getTransType() == 62) {
            if (batchUpload) {
                // Byte 0 of batchRecords is multiplied by 40, so a value of 3 gives a length of 2
                // + 120 = 122. Nothing is sent outside batch upload.
                setField(48, trans.batchRecords, 2 + 40 * trans.batchRecords[0]);
            }
        } else if (app.getTransType() == 59) {
            // Totals form 62 digits packed into 31 bytes: debit amount 0–11, count 12–14, credit
            // amount 15–26, count 27–29, an unwritten slot at 30, then the foreign set at 31, 43,
            // 46 and 58. Slots 30 and 61 are where handleField48 reads the host's results.
            SettlementTotals batch = app.getBatchInfo();
            System.arraycopy(AmountFormatter.toAmountBytes(batch.getDebitAmount(), false), 0, totals, offset, 12);
            byte pos1 = (byte) (offset + 12);
            System.arraycopy(FieldPadder.padLeft(Integer.toString(batch.getDebitCount()), 3).getBytes(), 0, totals, pos1, 3);
            byte pos2 = (byte) (pos1 + 3);
            System.arraycopy(AmountFormatter.toAmountBytes(batch.getCreditAmount(), false), 0, totals, pos2, 12);
            byte pos3 = (byte) (pos2 + 12);
            System.arraycopy(FieldPadder.padLeft(Integer.toString(batch.getCreditCount()), 3).getBytes(), 0, totals, pos3, 3);
            // one byte is left for the settlement result
            byte pos4 = (byte) ((byte) (pos3 + 3) + 1);
            System.arraycopy(AmountFormatter.toAmountBytes(batch.getForeignDebitAmount(), false), 0, totals, pos4, 12);
            byte pos5 = (byte) (pos4 + 12);
            System.arraycopy(FieldPadder.padLeft(Integer.toString(batch.getForeignDebitCount()), 3).getBytes(), 0, totals, pos5, 3);
            byte pos6 = (byte) (pos5 + 3);
            System.arraycopy(AmountFormatter.toAmountBytes(batch.getForeignCreditAmount(), false), 0, totals, pos6, 12);
            byte pos7 = (byte) (pos6 + 12);
            System.arraycopy(FieldPadder.padLeft(Integer.toString(batch.getForeignCreditCount()), 3).getBytes(), 0, totals, pos7, 3);
            byte[] packedTotals = new byte[31];
            HexUtils.packBcd(totals, 0, packedTotals, 0, 62, 0);
            setField(48, packedTotals, 62);
        } else if (app.getTransType() == 68) {
            // Setting 24 is sent as four digits packed into two bytes, with length 4.
            System.arraycopy(FieldPadder.padLeft(Integer.toString(messages.getInt(24)), 4).getBytes(), 0, countBytes, 0, 4);
            byte[] packedCount = new byte[2];
            HexUtils.packBcd(countBytes, 0, packedCount, 0, 4, 0);
            setField(48, packedCount, 4);
        } else {
            switch (code) {
                case 9:
                case 15:
                    // Codes 9 and 15 send the extra amount only when it is positive, as 12 digits
                    // in six bytes.
                    if (trans.getExtraAmount() > 0) {
                        System.arraycopy(AmountFormatter.toAmountBytes(trans.getExtraAmount(), false), 0, totals, 0, 12);
                        byte[] packedAmount = new byte[6];
                        HexUtils.packBcd(totals, 0, packedAmount, 0, 12, 0);
                        setField(48, packedAmount, 12);
                    }
                    break;
                case 34:
                    {
                        byte[] value = new byte[1];
                        value[0] = 4;
                        setField(48, value, 2);
                        break;
                    }
                case 40:
                    {
                        byte[] value = new byte[2];
                        // Code 40 sends the second card's entry mode followed by the fixed byte
                        // 32, as four digits in two bytes.
                        value[0] = app.trans.getSecondEntryMode();
                        value[1] = 32;
                        setField(48, value, 4);
                        break;
                    }
                case 41:
                    {
                        byte[] value = new byte[1];
                        value[0] = 17;
                        setField(48, value, 2);
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Chooses one of four sources. Type 58 gets the slip record and a reversal the stored reversal
     * ICC data. Type 57 gets the script result, and otherwise the ICC data is used, where type 67
     * overwrites eight bytes at offset 3 with patch data. Nothing is sent when none applies.
     */
    private static void packField55(boolean revMsgOk) {
        byte[] data = null;
        int offset = 0;
        int code = app.trans.getTransCode();
        if (app.getTransType() == 58) {
            // slip data as FFxx tags, each followed by a one-byte length
            data = new byte[300];
            // Tags are two bytes written as signed values, so {-1, 1} is FF 01 and {-1, 48} is FF
            // 30. Each is followed by a length byte and the value. The first tag is FF 00, since
            // tag[1] stays zero.
            byte[] tag = new byte[2];
            tag[0] = -1;
            System.arraycopy(tag, 0, data, offset, 2);
            offset += 2;
            // The length comes from FieldPadder.gbLength on setting 0, so it counts the GB2312
            // bytes that are then copied.
            int merchantLength = FieldPadder.gbLength(messages.getString(0));
            data[offset] = (byte) merchantLength;
            offset++;
            // If GB2312 is unavailable, the stack trace is printed and the name bytes stay zero,
            // while the offset still advances by the computed length.
            try {
                System.arraycopy(messages.getString(0).getBytes("GB2312"), 0, data, offset, merchantLength);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            offset += merchantLength;
            System.arraycopy(new byte[]{-1, 1}, 0, data, offset, 2);
            offset += 2;
            String issuerName = app.trans.getIssuerName();
            // Codes 20 and 21 prefix the issuer name with one of two fixed strings, picked by
            // whether the issuer type is 1.
            if (code == 20 || code == 21) {
                if (app.trans.getIssuerType() == 1) {
                    issuerName = "\uff08\u53d1\u5361\u884c\uff09" + issuerName;
                } else {
                    issuerName = "\uff08\u8054\u76df\uff09" + issuerName;
                }
            }
            int issuerLength = FieldPadder.gbLength(issuerName);
            data[offset] = (byte) issuerLength;
            offset++;
            try {
                System.arraycopy(issuerName.getBytes("GB2312"), 0, data, offset, issuerLength);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            offset += issuerLength;
            // FF02 is always present: one byte holding the two digits of the card type code.
            System.arraycopy(new byte[]{-1, 2}, 0, data, offset, 2);
            offset += 2;
            data[offset] = 1;
            offset++;
            HexUtils.packBcd(app.trans.getCardTypeCode().getBytes(), 0, data, offset, 2, 0);
            offset++;
            // FF03 and FF04 carry the institution ids, right-padded to 11 characters, and appear
            // only when set.
            if (!TextUtils.isEmpty(app.trans.getIssuerInstId())) {
                System.arraycopy(new byte[]{-1, 3}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 11;
                offset++;
                System.arraycopy(FieldPadder.padRight(app.trans.getIssuerInstId(), 11).getBytes(), 0, data, offset, 11);
                offset += 11;
            }
            if (!TextUtils.isEmpty(app.trans.getAcquirerInstId())) {
                System.arraycopy(new byte[]{-1, 4}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 11;
                offset++;
                System.arraycopy(FieldPadder.padRight(app.trans.getAcquirerInstId(), 11).getBytes(), 0, data, offset, 11);
                offset += 11;
            }
            if (!TextUtils.isEmpty(app.trans.getExpiryDate()) && app.trans.getExpiryDate().length() == 4) {
                System.arraycopy(new byte[]{-1, 5}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 2;
                offset++;
                HexUtils.packBcd(app.trans.getExpiryDate().getBytes(), 0, data, offset, 4, 0);
                offset += 2;
            }
            // FF06 is always present: year, date and time as 4, 4 and 6 digits packed into 2, 2
            // and 3 bytes, seven in all.
            System.arraycopy(new byte[]{-1, 6}, 0, data, offset, 2);
            offset += 2;
            data[offset] = 7;
            offset++;
            HexUtils.packBcd(app.trans.getYear().getBytes(), 0, data, offset, 4, 0);
            offset += 2;
            HexUtils.packBcd(app.trans.getDate().getBytes(), 0, data, offset, 4, 0);
            offset += 2;
            HexUtils.packBcd(app.trans.getTime().getBytes(), 0, data, offset, 6, 0);
            offset += 3;
            // FF07 copies exactly six bytes, so the auth code must be at least six bytes long
            // whenever it is non-empty.
            if (!TextUtils.isEmpty(app.trans.getAuthCode())) {
                System.arraycopy(new byte[]{-1, 7}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 6;
                offset++;
                System.arraycopy(app.trans.getAuthCode().getBytes(), 0, data, offset, 6);
                offset += 6;
            }
            if (app.trans.getExtraAmount() > 0) {
                System.arraycopy(new byte[]{-1, 8}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 6;
                offset++;
                HexUtils.packBcd(AmountFormatter.toAmountBytes(app.trans.getExtraAmount(), false), 0, data, offset, 12, 0);
                offset += 6;
            }
            // FF09 holds the first three bytes of the card organisation, for the listed codes
            // only.
            if (!TextUtils.isEmpty(app.trans.getCardOrg())
                    && (code == 9 || code == 10 || code == 3 || code == 23 || code == 19 || code == 28 || code == 6 || code == 33)) {
                System.arraycopy(new byte[]{-1, 9}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 3;
                offset++;
                System.arraycopy(app.trans.getCardOrg().getBytes(), 0, data, offset, 3);
                offset += 3;
            }
            // FF0A is always written with the same three fixed characters.
            System.arraycopy(new byte[]{-1, 10}, 0, data, offset, 2);
            offset += 2;
            data[offset] = 3;
            offset++;
            System.arraycopy("156".getBytes(), 0, data, offset, 3);
            offset += 3;
            // FF0B takes the original amount text, left-padded to 12 characters and packed into 6
            // bytes.
            if (!TextUtils.isEmpty(app.trans.getOrigAmountText())) {
                System.arraycopy(new byte[]{-1, 11}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 6;
                offset++;
                HexUtils.packBcd(FieldPadder.padLeft(app.trans.getOrigAmountText(), 12).getBytes(), 0, data, offset, 12, 0);
                offset += 6;
            }
            // Chip tags FF30, FF31, FF22 and FF23 are added for entry modes -104, 7 and 5 and for
            // codes 37, 39 and 40. The label and preferred name use their character count as
            // length. The AID is packed, so 14 hex characters give 7 bytes and a length of 7.
            if (app.trans.getEntryMode() == -104 || app.trans.getEntryMode() == 7 || app.trans.getEntryMode() == 5
                    || code == 37 || code == 39 || code == 40) {
                if (!TextUtils.isEmpty(app.trans.getAppLabel())) {
                    System.arraycopy(new byte[]{-1, 48}, 0, data, offset, 2);
                    offset += 2;
                    int length = app.trans.getAppLabel().length();
                    data[offset] = (byte) length;
                    offset++;
                    System.arraycopy(app.trans.getAppLabel().getBytes(), 0, data, offset, length);
                    offset += length;
                }
                if (!TextUtils.isEmpty(app.trans.getAppPreferredName())) {
                    System.arraycopy(new byte[]{-1, 49}, 0, data, offset, 2);
                    offset += 2;
                    int length = app.trans.getAppPreferredName().length();
                    data[offset] = (byte) length;
                    offset++;
                    System.arraycopy(app.trans.getAppPreferredName().getBytes(), 0, data, offset, length);
                    offset += length;
                }
                if (!TextUtils.isEmpty(app.trans.getAid())) {
                    System.arraycopy(new byte[]{-1, 34}, 0, data, offset, 2);
                    offset += 2;
                    int length = app.trans.getAid().length();
                    data[offset] = (byte) ((length + 1) / 2);
                    offset++;
                    HexUtils.packBcd(app.trans.getAid().getBytes(), 0, data, offset, length, 0);
                    offset += (byte) ((length + 1) / 2);
                }
                // The cryptogram is 16 hex characters packed into 8 bytes and is left out for
                // codes 13, 18 and 21.
                if (!TextUtils.isEmpty(app.trans.getAppCryptogram()) && code != 13 && code != 18 && code != 21) {
                    System.arraycopy(new byte[]{-1, 35}, 0, data, offset, 2);
                    offset += 2;
                    data[offset] = 8;
                    offset++;
                    HexUtils.packBcd(app.trans.getAppCryptogram().getBytes(), 0, data, offset, 16, 0);
                    offset += 8;
                }
            }
            // FF24 carries the second amount, only for codes 37, 39 and 40.
            if (code == 37 || code == 39 || code == 40) {
                System.arraycopy(new byte[]{-1, 36}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 6;
                offset++;
                HexUtils.packBcd(AmountFormatter.toAmountBytes(app.trans.getSecondAmount(), false), 0, data, offset, 12, 0);
                offset += 6;
            }
            String secondPan = app.trans.getSecondPan();
            // An odd-length second PAN is padded to one more character by FieldPadder.padLeft, so
            // it fills whole bytes: 19 digits become 20 and pack into 10, the value of its length
            // byte.
            if (secondPan.length() % 2 != 0) {
                secondPan = FieldPadder.padLeft(secondPan, secondPan.length() + 1);
            }
            if (!TextUtils.isEmpty(secondPan)) {
                System.arraycopy(new byte[]{-1, 37}, 0, data, offset, 2);
                offset += 2;
                int byteCount = secondPan.length() / 2;
                data[offset] = (byte) byteCount;
                offset++;
                HexUtils.packBcd(secondPan.getBytes(), 0, data, offset, byteCount * 2, 0);
                offset += byteCount;
            }
            // Code 35 adds FF26 to FF2B: five fixed sizes of 8, 4, 10, 4 and 4 digits, then FF2B,
            // whose length is half its hex text.
            if (code == 35) {
                System.arraycopy(new byte[]{-1, 38}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 4;
                offset++;
                HexUtils.packBcd(app.trans.getTagFf26Data().getBytes(), 0, data, offset, 8, 0);
                offset += 4;
                System.arraycopy(new byte[]{-1, 39}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 2;
                offset++;
                HexUtils.packBcd(app.trans.getTagFf27Data().getBytes(), 0, data, offset, 4, 0);
                offset += 2;
                System.arraycopy(new byte[]{-1, 40}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 5;
                offset++;
                HexUtils.packBcd(app.trans.getTagFf28Data().getBytes(), 0, data, offset, 10, 0);
                offset += 5;
                System.arraycopy(new byte[]{-1, 41}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 2;
                offset++;
                HexUtils.packBcd(app.trans.getTagFf29Data().getBytes(), 0, data, offset, 4, 0);
                offset += 2;
                System.arraycopy(new byte[]{-1, 42}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 2;
                offset++;
                HexUtils.packBcd(app.trans.getTagFf2aData().getBytes(), 0, data, offset, 4, 0);
                offset += 2;
                System.arraycopy(new byte[]{-1, 43}, 0, data, offset, 2);
                offset += 2;
                int byteCount = app.trans.getTagFf2bData().length() / 2;
                data[offset] = (byte) byteCount;
                offset++;
                HexUtils.packBcd(app.trans.getTagFf2bData().getBytes(), 0, data, offset, byteCount * 2, 0);
                offset += byteCount;
            }
            // FF40 joins the three remark parts and is added when any part is non-empty; its
            // length is the character count.
            if (!TextUtils.isEmpty(app.trans.getRemarkPart1()) || !TextUtils.isEmpty(app.trans.getRemarkPart2())
                    || !TextUtils.isEmpty(app.trans.getRemarkPart3())) {
                String remark = new StringBuilder(String.valueOf(app.trans.getRemarkPart1())).append(app.trans.getRemarkPart2())
                        .append(app.trans.getRemarkPart3()).toString();
                System.arraycopy(new byte[]{-1, 64}, 0, data, offset, 2);
                offset += 2;
                int length = remark.length();
                data[offset] = (byte) length;
                offset++;
                System.arraycopy(remark.getBytes(), 0, data, offset, length);
                offset += length;
            }
            // Codes 17 and 18 add the instalment tags. FF41 holds the periods and appears only
            // when they are positive. FF42 (first payment), FF43 (currency as four digits) and
            // FF44 always follow; FF44 holds the total fee for fee mode 0 and the per-period fee
            // otherwise.
            if (app.trans.getTransCode() == 17 || app.trans.getTransCode() == 18) {
                if (app.trans.getInstallmentPeriods() > 0) {
                    System.arraycopy(new byte[]{-1, 65}, 0, data, offset, 2);
                    offset += 2;
                    data[offset] = 1;
                    offset++;
                    System.arraycopy(NumberUtils.toBcd(app.trans.getInstallmentPeriods(), 1), 0, data, offset, 1);
                    offset++;
                }
                System.arraycopy(new byte[]{-1, 66}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 6;
                offset++;
                HexUtils.packBcd(AmountFormatter.toAmountBytes(app.trans.getFirstPaymentAmount(), false), 0, data, offset, 12, 0);
                offset += 6;
                System.arraycopy(new byte[]{-1, 67}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 2;
                offset++;
                HexUtils.packBcd(FieldPadder.padLeft(app.trans.getCurrencyCode(), 4).getBytes(), 0, data, offset, 4, 0);
                offset += 2;
                System.arraycopy(new byte[]{-1, 68}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 6;
                offset++;
                if (app.trans.getFeeMode() == 0) {
                    HexUtils.packBcd(AmountFormatter.toAmountBytes(app.trans.getFeeTotalAmount(), false), 0, data, offset, 12, 0);
                } else {
                    HexUtils.packBcd(AmountFormatter.toAmountBytes(app.trans.getFeePerPeriodAmount(), false), 0, data, offset, 12, 0);
                }
                offset += 6;
            }
            // Code 20 adds the product code (FF45), points used as five BCD bytes (FF46), the
            // balance (FF47) and the self-pay amount (FF48).
            if (app.trans.getTransCode() == 20) {
                System.arraycopy(new byte[]{-1, 69}, 0, data, offset, 2);
                offset += 2;
                data[offset] = (byte) app.trans.getProductCode().length();
                offset++;
                System.arraycopy(app.trans.getProductCode().getBytes(), 0, data, offset, app.trans.getProductCode().length());
                offset += app.trans.getProductCode().length();
                System.arraycopy(new byte[]{-1, 70}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 5;
                offset++;
                System.arraycopy(NumberUtils.toBcd(app.trans.getPointsUsed(), 5), 0, data, offset, 5);
                offset += 5;
                System.arraycopy(new byte[]{-1, 71}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 6;
                offset++;
                HexUtils.packBcd(AmountFormatter.toAmountBytes(app.trans.getBalance(), false), 0, data, offset, 12, 0);
                offset += 6;
                System.arraycopy(new byte[]{-1, 72}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 6;
                offset++;
                HexUtils.packBcd(AmountFormatter.toAmountBytes(app.trans.getSelfPayAmount(), false), 0, data, offset, 12, 0);
                offset += 6;
            }
            // Long.MIN_VALUE marks an unknown balance; FF4A is added only for a known balance and
            // codes other than 13, 21, 42 and 44.
            if (app.trans.getBalance() != Long.MIN_VALUE && code != 13 && code != 21 && code != 42 && code != 44) {
                long balance = app.trans.getBalance();
                System.arraycopy(new byte[]{-1, 74}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 6;
                offset++;
                HexUtils.packBcd(AmountFormatter.toAmountBytes(balance, false), 0, data, offset, 12, 0);
                offset += 6;
            }
            if (!TextUtils.isEmpty(app.trans.getPhoneNumber()) && code != 25 && code != 26 && code != 29 && code != 31
                    && code != 27 && code != 30 && code != 32) {
                // FF4B sends eleven bytes of the phone number with positions 3 to 7 replaced by
                // '*', so 01234567890 becomes 012*****890. The number must be at least eleven
                // bytes.
                byte[] phone = app.trans.getPhoneNumber().getBytes();
                // mask the middle digits
                for (int i = 3; i < 8; i++) {
                    phone[i] = 42;
                }
                System.arraycopy(new byte[]{-1, 75}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 11;
                offset++;
                System.arraycopy(phone, 0, data, offset, 11);
                offset += 11;
            }
            // FF60 holds the original trace as three BCD bytes for the listed codes, or zeros when
            // no positive original trace is stored.
            if (code == 36 || code == 5 || code == 13 || code == 8 || code == 30 || code == 27 || code == 32 || code == 18
                    || code == 21 || code == 25) {
                int origTrace = 0;
                if (app.trans.getOrigTraceNo() > 0) {
                    origTrace = app.trans.getOrigTraceNo();
                }
                System.arraycopy(new byte[]{-1, 96}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 3;
                offset++;
                System.arraycopy(NumberUtils.toBcd(origTrace, 3), 0, data, offset, 3);
                offset += 3;
            }
            if (app.trans.getOrigBatchNo() > 0 && code == 36) {
                System.arraycopy(new byte[]{-1, 97}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 3;
                offset++;
                System.arraycopy(NumberUtils.toBcd(app.trans.getOrigBatchNo(), 3), 0, data, offset, 3);
                offset += 3;
            }
            // For the listed codes, FF62 carries the original reference number (12 digits in 6
            // bytes, not for code 36) and FF63 the original date.
            if (code == 3 || code == 48 || code == 28 || code == 23 || code == 36 || code == 19) {
                if (!TextUtils.isEmpty(app.trans.getOrigRrn()) && code != 36) {
                    System.arraycopy(new byte[]{-1, 98}, 0, data, offset, 2);
                    offset += 2;
                    data[offset] = 6;
                    offset++;
                    HexUtils.packBcd(app.trans.getOrigRrn().getBytes(), 0, data, offset, 12, 0);
                    offset += 6;
                }
                if (!TextUtils.isEmpty(app.trans.getOrigDate())) {
                    System.arraycopy(new byte[]{-1, 99}, 0, data, offset, 2);
                    offset += 2;
                    data[offset] = 2;
                    offset++;
                    HexUtils.packBcd(app.trans.getOrigDate().getBytes(), 0, data, offset, 4, 0);
                    offset += 2;
                }
            }
            // FF64: code 8 sends its current auth code, and codes 5 and 7 send the original one.
            // Exactly six bytes are copied.
            if (!TextUtils.isEmpty(app.trans.getOrigAuthCode()) && (code == 5 || code == 7)
                    || !TextUtils.isEmpty(app.trans.getAuthCode()) && code == 8) {
                System.arraycopy(new byte[]{-1, 100}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 6;
                offset++;
                if (code == 8) {
                    System.arraycopy(app.trans.getAuthCode().getBytes(), 0, data, offset, 6);
                } else {
                    System.arraycopy(app.trans.getOrigAuthCode().getBytes(), 0, data, offset, 6);
                }
                offset += 6;
            }
            if (!TextUtils.isEmpty(app.trans.getOrigTerminalId()) && code == 36) {
                System.arraycopy(new byte[]{-1, 101}, 0, data, offset, 2);
                offset += 2;
                data[offset] = 8;
                offset++;
                System.arraycopy(app.trans.getOrigTerminalId().getBytes(), 0, data, offset, 8);
                offset += 8;
            }
            // FF70 always closes the record, with one byte from setting 6.
            System.arraycopy(new byte[]{-1, 112}, 0, data, offset, 2);
            offset += 2;
            data[offset] = 1;
            offset++;
            data[offset] = messages.getByte(6);
            offset++;
        } else if (revMsgOk) {
            data = app.trans.getReversalIccData();
        } else if (app.getTransType() == 57) {
            data = FieldPadder.hexToBytes(app.trans.getScriptResult());
        } else if (!TextUtils.isEmpty(app.trans.getIccData())) {
            data = FieldPadder.hexToBytes(app.trans.getIccData());
            if (app.getTransType() == 67) {
                System.arraycopy(FieldPadder.hexToBytes(app.trans.getIccPatchData()), 0, data, 3, 8);
            }
        }
        // The slip record is sent up to its used length, since its 300-byte buffer is only partly
        // filled. Other sources are sent whole, as offset stays zero for them.
        if (data != null) {
            setField(55, data, offset > 0 ? offset : data.length);
        }
    }

    // Field 60 is built in nibbles, so positions are halved when indexing bytes
    private static void packField60() {
        // Layout in nibbles: 2 for a code byte, 6 for the batch number and 3 for fieldCode, then
        // optionally 1 or 2 capability nibbles and 3 more for codes 20 to 23. The nibble count
        // becomes the field length; for example code 1 outside phase 1 gives 2 + 6 + 3 + 1 + 2 =
        // 14 nibbles.
        int fieldCode = 0;
        int code = app.trans.getTransCode();
        int type = app.getTransType();
        int nibbles = 0;
        byte[] data = new byte[9];
        // Byte 0 is zero in phase 1 and for types 62 and 64 to 67, and 7 for type 58. It is 54 for
        // type 56 or a code 1 sale of subtype 1, and otherwise the message type code from the
        // transaction's type info.
        if (app.getPhase() == 1) {
            data[nibbles / 2] = 0;
        } else if (type == 58) {
            data[nibbles / 2] = 7;
        } else if (type != 62 && type != 64 && type != 65 && type != 66 && type != 67) {
            if (type != 56 && (code != 1 || app.trans.getSaleSubType() != 1)) {
                data[nibbles / 2] = app.trans.getTypeInfo().messageTypeCode;
            } else {
                data[nibbles / 2] = 54;
            }
        } else {
            data[nibbles / 2] = 0;
        }
        nibbles += 2;
        // Type 75 sends a zero batch. Otherwise a missing batch number is taken from the batch
        // info and saved to trans, so packField61 reuses it.
        if (type == 75) {
            System.arraycopy(new byte[3], 0, data, nibbles / 2, 3);
        } else {
            int batchNo = app.trans.getBatchNo();
            if (batchNo <= 0) {
                batchNo = app.getBatchInfo().getBatchNo();
                app.trans.setBatchNo(batchNo);
            }
            System.arraycopy(NumberUtils.toBcd(batchNo, 3), 0, data, nibbles / 2, 3);
        }
        nibbles += 6;
        // Code 44 ends the field after the batch number, giving 8 nibbles.
        if (code != 44) {
            int withCapability = 0;
            if (app.getPhase() == 1) {
                withCapability = 1;
                fieldCode = 38166;
            } else if (type == 58) {
                fieldCode = 32768;
            } else if (type != 59 && type != 62) {
                if (type == 65) {
                    withCapability = 1;
                    // Setting 7 holds the settle flags from handleField48. Masking with 0x11 tests
                    // whether both the domestic and the foreign result reported digit 1, and that
                    // picks one of two values combined with 0x2006.
                    fieldCode = 0x2006 | ((messages.getInt(7) & 0x11) == 17 ? 48 : 80);
                } else if (type != 66 && type != 67) {
                    if (type == 68) {
                        fieldCode = 0x2006 | ((messages.getInt(7) & 0x11) == 17 ? 112 : 32);
                    } else if (type == 75) {
                        fieldCode = 25344;
                    } else {
                        byte stage = app.trans.getDownloadStage();
                        switch (code) {
                            case 11:
                                fieldCode = 48;
                                break;
                            case 12:
                                fieldCode = 32;
                                break;
                            case 44:
                                withCapability = 0;
                                break;
                            case 45:
                                fieldCode = 16400;
                                break;
                            case 69:
                                // Code 69 picks the code by download stage. Stages 1 to 3 also set
                                // bit 0x10 when the download status equals 48 for stage 3, or 0
                                // for stages 1 and 2.
                                fieldCode = stage == 1 ? 14080 : stage == 2 ? 14336 : stage == 3 ? 14592 : 13824;
                                if (fieldCode != 13824 && app.trans.getDownloadStatus() == (stage == 3 ? 48 : 0)) {
                                    fieldCode |= 0x10;
                                }
                                break;
                            case 70:
                                fieldCode = 12304;
                                break;
                            case 71:
                                fieldCode = stage == 1 ? 14112 : stage == 2 ? 14368 : 13856;
                                break;
                            case 72:
                                fieldCode = 14080;
                                break;
                            case 73:
                                fieldCode = 14336;
                                break;
                            case 74:
                                fieldCode = 14592;
                                break;
                            default:
                                withCapability = 1;
                                fieldCode = 6;
                                break;
                        }
                    }
                } else {
                    withCapability = 1;
                    fieldCode = 0x2006 | ((messages.getInt(7) & 0x11) == 17 ? 64 : 96);
                }
            } else {
                fieldCode = 8214;
            }
            // fieldCode fills bytes 4 and 5, but only three nibbles are counted. Its low nibble is
            // counted only when a capability nibble follows; without one, that nibble lies beyond
            // the length.
            data[nibbles / 2] = (byte) (fieldCode >> 8 & 0xff);
            data[nibbles / 2 + 1] = (byte) (fieldCode & 0xff);
            nibbles += 3;
            // The byte after fieldCode is 0x00, or 0x20 when the card fell back. Codes in the list
            // below add 1 to it and count both its nibbles; other codes, and types 64 and 65,
            // count only its high nibble.
            if (withCapability != 0) {
                nibbles++;
                data[nibbles / 2] = 0;
                if (app.trans.isFallback()) {
                    data[nibbles / 2] = 32;
                }
                if (type != 65 && type != 64) {
                    if (code != 1 && code != 13 && code != 17 && code != 18 && code != 24 && code != 25 && code != 20
                            && code != 21 && code != 23 && code != 22 && code != 26 && code != 27 && code != 28
                            && code != 3 && code != 34) {
                        nibbles++;
                    } else {
                        data[nibbles / 2]++;
                        nibbles += 2;
                    }
                } else {
                    nibbles++;
                }
            }
            // Codes 20 to 23 outside type 62 append three nibbles: 04 80 for codes 20 and 21 with
            // issuer type 1, otherwise 06 50. The last nibble of the second byte is not counted.
            if (type != 62 && (code == 20 || code == 21 || code == 23 || code == 22)) {
                if (code != 20 && code != 21 || app.trans.getIssuerType() != 1) {
                    data[nibbles / 2] = 6;
                    data[nibbles / 2 + 1] = 80;
                } else {
                    data[nibbles / 2] = 4;
                    data[nibbles / 2 + 1] = -128;
                }
                nibbles += 3;
            }
        }
        // The length is in nibbles; setField turns it into bytes according to field 60's format.
        setField(60, data, nibbles);
    }

    // Original transaction data, built in nibbles
    private static void packField61(boolean revMsgOk) {
        // Layout: batch 6 digits, trace 6 and date 4, then, for codes 9, 15 and 16, an auth method
        // byte and an 11-digit institution. Unknown values leave zeros, but their nibbles still
        // count, so later parts keep fixed positions.
        int nibbles = 0;
        byte[] data = new byte[20];
        Trans trans = app.trans;
        byte phase = app.getPhase();
        int code = app.trans.getTransCode();
        int origBatch = Integer.MIN_VALUE;
        // Phases 1 and 2 send the current batch, falling back to the batch info; other phases send
        // the original batch when it is zero or more.
        if (phase != 2 && phase != 1) {
            if (trans.getOrigBatchNo() >= 0) {
                origBatch = trans.getOrigBatchNo();
            }
        } else {
            int batchNo = app.trans.getBatchNo();
            if (batchNo <= 0) {
                batchNo = app.getBatchInfo().getBatchNo();
            }
            origBatch = batchNo;
        }
        if (origBatch != Integer.MIN_VALUE) {
            System.arraycopy(NumberUtils.toBcd(origBatch, 3), 0, data, nibbles / 2, 3);
        }
        nibbles += 6;
        int origTrace = Integer.MIN_VALUE;
        // Phase 2 sends the transaction's own trace; other phases send the original trace, and
        // only when it is positive.
        if (phase == 2) {
            origTrace = trans.getTraceNo();
        } else if (trans.getOrigTraceNo() > 0) {
            origTrace = trans.getOrigTraceNo();
        }
        if (origTrace != Integer.MIN_VALUE) {
            System.arraycopy(NumberUtils.toBcd(origTrace, 3), 0, data, nibbles / 2, 3);
        }
        nibbles += 6;
        int authFlag = Integer.MIN_VALUE;
        // Codes outside both case lists leave the labelled block at once, sending neither date nor
        // auth part. Type 57 always sends the current date instead.
        originalDate: {
            if (app.getTransType() == 57) {
                System.arraycopy(FieldPadder.hexToBytes(trans.getDate()), 0, data, nibbles / 2, 2);
                nibbles += 4;
            } else {
                switch (code) {
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 19:
                    case 23:
                    case 28:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 36:
                    case 48:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                        break;
                    case 9:
                    case 15:
                    case 16:
                        authFlag = 1;
                        break;
                    default:
                        break originalDate;
                }
                // The original date is left as zeros on a reversal of codes 5, 7, 8, 30 to 32 or
                // 50 to 52 whose reason is -104, or when no original date is stored. Its four
                // nibbles are counted either way.
                if ((!revMsgOk || trans.getTransCode() != 5 && trans.getTransCode() != 7 && trans.getTransCode() != 8
                        && trans.getTransCode() != 30 && trans.getTransCode() != 31 && trans.getTransCode() != 32
                        && trans.getTransCode() != 50 && trans.getTransCode() != 52 && trans.getTransCode() != 51
                        || trans.getReversalReason() != -104)
                        && trans.getOrigDate().length() > 0) {
                    System.arraycopy(FieldPadder.hexToBytes(trans.getOrigDate()), 0, data, nibbles / 2, 2);
                }
                nibbles += 4;
            }
        }
        // Code 15 sends a zero method, and other codes send the stored method when it is positive.
        // An 11-digit institution is padded with one '0' so it fills 6 bytes, yet only 11 nibbles
        // are counted; the longest result is 6 + 6 + 4 + 2 + 11 = 29 nibbles.
        if (authFlag == 1) {
            if (code == 15) {
                data[nibbles / 2] = 0;
            } else if (trans.getAuthMethod() > 0) {
                data[nibbles / 2] = trans.getAuthMethod();
            }
            nibbles += 2;
            if (trans.getAuthInstitution().length() == 11) {
                System.arraycopy(FieldPadder.hexToBytes(new StringBuilder(String.valueOf(trans.getAuthInstitution())).append("0").toString()),
                        0, data, nibbles / 2, 6);
                nibbles += 11;
            }
        }
        setField(61, data, nibbles);
    }

    /**
     * Field 62 depends on the type first. Type 58 sends the encoded signature, type 65 a 21-byte
     * record and types 66 and 67 a 23-byte record; all others pick by transaction code. Any path
     * that leaves data null omits the field.
     */
    private static void packField62(boolean revMsgOk) {
        Trans trans = app.trans;
        byte stage = app.trans.getDownloadStage();
        byte[] data = null;
        if (app.getTransType() == 58) {
            // The bitmap is encoded by JbigInterface.encodeBitmap, and the result is also logged
            // as hex at verbose level.
            data = JbigInterface.encodeBitmap(app.trans.getSignatureBitmap());
            Log.v("ISOPackager", FieldPadder.bytesToHex(data));
        } else if (app.getTransType() == 65) {
            // Record layout: fixed bytes 0–2, then byte 3 chosen by whether the card organisation
            // equals the fixed literal, then fixed bytes 4–5. The 12-character amount follows at
            // 6, and a three-byte currency at 18, with a fixed default when none is stored.
            data = new byte[21];
            data[0] = 54;
            data[1] = 49;
            data[2] = 48;
            if (trans.getCardOrg().equals("CUP")) {
                data[3] = 48;
            } else {
                data[3] = 49;
            }
            data[4] = 48;
            data[5] = 48;
            System.arraycopy(AmountFormatter.toAmountBytes(app.trans.getAmount(), false), 0, data, 6, 12);
            if (TextUtils.isEmpty(app.trans.getCurrencyCode())) {
                System.arraycopy("000".getBytes(), 0, data, 18, 3);
            } else {
                System.arraycopy(app.trans.getCurrencyCode().getBytes(), 0, data, 18, 3);
            }
        } else if (app.getTransType() != 66 && app.getTransType() != 67) {
            switch (trans.getTransCode()) {
                case 11:
                    {
                        // Code 11 sends a fixed prefix followed by Build.SERIAL, or by a fixed
                        // placeholder when the serial is empty.
                        String serial = Build.SERIAL;
                        String prefix = "Sequence No203241";
                        String text;
                        if (!TextUtils.isEmpty(serial)) {
                            text = new StringBuilder(String.valueOf(prefix)).append(serial).toString();
                        } else {
                            text = new StringBuilder(String.valueOf(prefix)).append("WP00000000000000").toString();
                        }
                        data = text.getBytes();
                        break;
                    }
                case 17:
                    // Outside reversals, code 17 builds 62 bytes. The periods take bytes 0–1 as
                    // two digits and the product code, right-padded to 30, takes 2–31. Byte 32 is
                    // fixed, byte 33 holds the fee mode as a digit (mode 1 gives byte 49), and
                    // bytes 34–61 are spaces.
                    if (!revMsgOk) {
                        data = new byte[62];
                        data[0] = NumberUtils.toBcd(app.trans.getInstallmentPeriods(), 1)[0];
                        System.arraycopy(FieldPadder.padLeft(Integer.toString(app.trans.getInstallmentPeriods()), 2).getBytes(), 0, data, 0, 2);
                        System.arraycopy(FieldPadder.padRight(app.trans.getProductCode(), 30).getBytes(), 0, data, 2, 30);
                        data[32] = 49;
                        data[33] = (byte) (app.trans.getFeeMode() + 48);
                        System.arraycopy("                            ".getBytes(), 0, data, 34, 28);
                    }
                    break;
                case 20:
                    if (!revMsgOk) {
                        data = FieldPadder.padRight(app.trans.getProductCode(), 30).getBytes();
                    }
                    break;
                case 24:
                    if (!revMsgOk) {
                        // Code 24 sends a fixed two-character prefix, the phone number
                        // right-padded to 11, then the SMS code, with the whole text right-padded
                        // to 22 characters.
                        data = FieldPadder.padRight(new StringBuilder("90").append(FieldPadder.padRight(app.trans.getPhoneNumber(), 11))
                                .append(app.trans.getSmsCode()).toString(), 22).getBytes();
                    }
                    break;
                case 26:
                case 29:
                case 31:
                case 34:
                    // The text starts with a fixed prefix and adds, for each item present, a
                    // two-letter tag, three length digits and the value; a CVN2 of 123 adds
                    // CV003123. CV and SF carry fixed length digits, TX uses the phone's character
                    // count and NM the name's GB2312 byte count. If GB2312 is unavailable, data
                    // stays null and the field is omitted.
                    if (!revMsgOk && (!TextUtils.isEmpty(app.trans.getCvn2()) || !TextUtils.isEmpty(app.trans.getCertNo())
                            || !TextUtils.isEmpty(app.trans.getPhoneNumber()) || !TextUtils.isEmpty(app.trans.getCardholderName()))) {
                        String text = "92";
                        if (!TextUtils.isEmpty(app.trans.getCvn2())) {
                            text = new StringBuilder(String.valueOf(text)).append("CV003").append(app.trans.getCvn2()).toString();
                        }
                        if (!TextUtils.isEmpty(app.trans.getCertNo())) {
                            text = new StringBuilder(String.valueOf(text)).append("SF006").append(app.trans.getCertNo()).toString();
                        }
                        if (!TextUtils.isEmpty(app.trans.getPhoneNumber())) {
                            text = new StringBuilder(String.valueOf(text)).append("TX")
                                    .append(FieldPadder.padLeft(Integer.toString(app.trans.getPhoneNumber().length()), 3))
                                    .append(app.trans.getPhoneNumber()).toString();
                        }
                        if (!TextUtils.isEmpty(app.trans.getCardholderName())) {
                            text = new StringBuilder(String.valueOf(text)).append("NM")
                                    .append(FieldPadder.padLeft(Integer.toString(FieldPadder.gbLength(app.trans.getCardholderName())), 3))
                                    .append(app.trans.getCardholderName()).toString();
                        }
                        try {
                            data = text.getBytes("GB2312");
                        } catch (UnsupportedEncodingException e) {}
                    }
                    break;
                case 36:
                    // Code 36 sends the original terminal id, codes 40 and 44 the second PAN, and
                    // code 41, when the certificate type is positive, a '0' followed by the
                    // certificate type and number.
                    data = trans.getOrigTerminalId().getBytes();
                    break;
                case 40:
                case 44:
                    data = app.trans.getSecondPan().getBytes();
                    break;
                case 41:
                    if (app.trans.getCertType() > 0) {
                        data = new StringBuilder("0").append(app.trans.getCertType()).append(app.trans.getCertNo()).toString().getBytes();
                    }
                    break;
                case 69:
                    {
                        // Code 69 uploads stored download data piece by piece. Stage 1 sends 12
                        // bytes per call and moves on by 23, the record size also used at stage 1
                        // of code 71. Stage 2 sends one record of 3 header bytes plus the length
                        // found at its third byte. Stage 3 with status 50 sends the count as three
                        // digits.
                        int readOffset = trans.getDownloadOffset();
                        byte[] downloaded = trans.getDownloadData();
                        int hasMore = readOffset < trans.getDownloadLength() ? 1 : 0;
                        if (stage == 1 && hasMore != 0) {
                            data = new byte[12];
                            System.arraycopy(downloaded, readOffset, data, 0, 12);
                            trans.setDownloadOffset(readOffset + 23);
                            break;
                        }
                        if (stage == 2 && hasMore != 0) {
                            data = new byte[3 + downloaded[readOffset + 2]];
                            System.arraycopy(downloaded, readOffset, data, 0, data.length);
                            trans.setDownloadOffset(readOffset + data.length);
                            break;
                        }
                        if (stage == 3 && trans.getDownloadStatus() == 50) {
                            data = FieldPadder.padLeft(Integer.toString(trans.getDownloadCount()), 3).getBytes();
                        }
                        break;
                    }
                case 71:
                    // Outside stages 1 and 2, code 71 sends a 127-byte parameter report. A fixed
                    // 21-byte prefix is followed by two-digit ids, each with a value from settings
                    // 13, 12, 21, 11, 14 and 17 or from flags 95, 22 and 42 as 0/1 digits, plus
                    // blank runs and fixed tails. These are the settings that the parameter list
                    // in handleField62 writes.
                    if (stage != 1 && stage != 2) {
                        data = new byte[127];
                        System.arraycopy("011021031041051116012".getBytes(), 0, data, 0, 21);
                        // Two-digit values are written as ASCII tens and units, so setting 13
                        // holding 45 becomes the bytes '4' and '5'.
                        data[21] = (byte) ((byte) (messages.getInt(13) / 10) + 48);
                        data[22] = (byte) ((byte) (messages.getInt(13) % 10) + 48);
                        System.arraycopy("13".getBytes(), 0, data, 23, 2);
                        data[25] = (byte) (messages.getInt(12) + 48);
                        System.arraycopy("14".getBytes(), 0, data, 26, 2);
                        System.arraycopy("              ".getBytes(), 0, data, 28, 14);
                        System.arraycopy("15".getBytes(), 0, data, 42, 2);
                        System.arraycopy("              ".getBytes(), 0, data, 44, 14);
                        System.arraycopy("16".getBytes(), 0, data, 58, 2);
                        System.arraycopy("              ".getBytes(), 0, data, 60, 14);
                        System.arraycopy("17".getBytes(), 0, data, 74, 2);
                        System.arraycopy("              ".getBytes(), 0, data, 76, 14);
                        System.arraycopy("18".getBytes(), 0, data, 90, 2);
                        data[92] = (byte) ((messages.getBoolean(95) ? 1 : 0) + 48);
                        System.arraycopy("19".getBytes(), 0, data, 93, 2);
                        data[95] = (byte) ((byte) (messages.getInt(21) / 10) + 48);
                        data[96] = (byte) ((byte) (messages.getInt(21) % 10) + 48);
                        System.arraycopy("20".getBytes(), 0, data, 97, 2);
                        data[99] = (byte) ((messages.getBoolean(22) ? 1 : 0) + 48);
                        System.arraycopy("21".getBytes(), 0, data, 100, 2);
                        data[102] = (byte) ((messages.getBoolean(42) ? 1 : 0) + 48);
                        System.arraycopy("23".getBytes(), 0, data, 103, 2);
                        data[105] = (byte) (messages.getInt(11) + 48);
                        System.arraycopy("25".getBytes(), 0, data, 106, 2);
                        data[108] = (byte) (messages.getInt(14) + 48);
                        System.arraycopy("27".getBytes(), 0, data, 109, 2);
                        data[111] = (byte) ((byte) (messages.getInt(17) / 10) + 48);
                        data[112] = (byte) ((byte) (messages.getInt(17) % 10) + 48);
                        System.arraycopy("51".getBytes(), 0, data, 113, 2);
                        System.arraycopy("0011".getBytes(), 0, data, 115, 4);
                        System.arraycopy("00111".getBytes(), 0, data, 119, 5);
                        System.arraycopy("098".getBytes(), 0, data, 124, 3);
                        break;
                    }
                    // Stages 1 and 2 send one fixed byte followed by the download count as two
                    // digits.
                    data = new byte[3];
                    data[0] = 49;
                    System.arraycopy(FieldPadder.padLeft(Integer.toString(trans.getDownloadCount()), 2).getBytes(), 0, data, 1, 2);
                    break;
                default:
                    break;
            }
        } else {
            // Types 66 and 67 follow the type 65 layout up to byte 20, but differ in bytes 4–5 and
            // add bytes 21–22, chosen by type.
            data = new byte[23];
            data[0] = 55;
            data[1] = 49;
            data[2] = 48;
            if (trans.getCardOrg().equals("CUP")) {
                data[3] = 48;
            } else {
                data[3] = 49;
            }
            if (app.getTransType() == 66) {
                data[4] = 49;
                data[5] = 49;
            } else {
                data[4] = 48;
                data[5] = 53;
            }
            System.arraycopy(AmountFormatter.toAmountBytes(app.trans.getAmount(), false), 0, data, 6, 12);
            if (TextUtils.isEmpty(app.trans.getCurrencyCode())) {
                System.arraycopy("000".getBytes(), 0, data, 18, 3);
            } else {
                System.arraycopy(app.trans.getCurrencyCode().getBytes(), 0, data, 18, 3);
            }
            if (app.getTransType() == 66) {
                data[21] = 49;
                data[22] = 48;
            } else {
                data[21] = 50;
                data[22] = 50;
            }
        }
        if (data != null) {
            setField(62, data, data.length);
        }
    }

    /**
     * Codes 9, 10, 15 and 16 send the card organisation, codes 11 and 59 three fixed bytes, and
     * every other code a fixed three-character default. An empty organisation omits the field.
     */
    private static void packField63() {
        byte[] bytes;
        switch (app.trans.getTransCode()) {
            case 9:
            case 10:
            case 15:
            case 16:
                bytes = app.trans.getCardOrg().getBytes();
                break;
            case 11:
            case 59:
                bytes = new byte[3];
                bytes[0] = 48;
                bytes[1] = 49;
                bytes[2] = 32;
                break;
            default:
                bytes = "000".getBytes();
                break;
        }
        if (bytes != null && bytes.length > 0) {
            setField(63, bytes, bytes.length);
        }
    }

    /**
     * Returns 0 when the reply is accepted, or an EnumTransErrCode value. The part after an
     * 11-byte prefix is copied into packer from position 0 and checked against the stored request
     * header. It is then parsed field by field in bitmap order.
     */
    public static int unpack(byte[] response, int length) {
        int offset = 0;
        int result = 0;
        panError = false;
        traceError = false;
        Trans trans = app.trans;
        // The response code is preset to two fixed bytes and the MAC flag cleared, so a reply
        // without field 39 or 64 keeps these values.
        trans.setResponseCode(new byte[]{70, 70});
        trans.setHasMac(false);
        offset += 5;
        // The low nibble of byte 7 of the prefix is stored as setting 4, but only when it is
        // non-zero and setting 4 is still zero.
        byte headerFlag = (byte) (response[7] & 0xf);
        if (headerFlag != 0 && messages.getInt(4) == 0) {
            messages.setInt(4, headerFlag);
        }
        offset += 6;
        Log.i("ISOPackager", HexUtils.formatDumpRange("Src: ", response, offset, length - offset));
        // The message body, from the message type on, is copied to the start of packer, so
        // saveField's reads begin at the type. When the reply already is packer's buffer, the body
        // has moved to offset 0, and the checks below read it there.
        packer.setPosition((short) 0);
        packer.write(response, offset, length - offset);
        if (response == packer.getBuffer()) {
            offset = 0;
        }
        // response message type is the request type plus 10
        if (response[offset] == header[0] && response[offset + 1] == header[1] + 16) {
            offset += 2;
            byte[] bitmap = new byte[8];
            System.arraycopy(response, offset, bitmap, 0, 8);
            offset += 8;
            // Position 10 skips the two type bytes and the eight bitmap bytes, so saveField reads
            // field data in bitmap order.
            packer.setPosition((short) 10);
            for (int byteIndex = 0; byteIndex < 8; byteIndex++) {
                byte mask = -128;
                int bit = 0;
                while (bit < 8) {
                    // The first bit of the bitmap is never parsed, so only fields 2 to 64 are
                    // read. A set bit maps to byteIndex * 8 + bit + 1; for example mask 0x20 in
                    // byte 4 is field 35. Fields come in ascending order, so fields 2 and 11 set
                    // their flags before field 39 checks them.
                    if ((byteIndex != 0 || bit != 0) && (bitmap[byteIndex] & mask) != 0) {
                        int field = (byteIndex << 3) + bit + 1;
                        try {
                            // The first non-zero result ends parsing and is returned. Any
                            // exception while reading a field, such as a value too short for its
                            // copies, is reported as UnpackMsgtypeError.
                            result = saveField(field);
                            if (result != 0) {
                                Log.e("ISOPackager",
                                        new StringBuilder("saveData[").append(field).append("] fail").toString());
                                return result;
                            }
                        } catch (Exception e) {
                            Log.d("ISOPackager",
                                    new StringBuilder("saveData[").append(field).append("]Exception").toString());
                            return EnumTransErrCode.UnpackMsgtypeError.getCode();
                        }
                    }
                    bit++;
                    // The mask is shifted as an unsigned value, so -128 becomes 64 instead of
                    // keeping its sign bit.
                    mask = (byte) ((mask & 0xff) >>> 1);
                }
            }
            // After all fields, a positive check amount that the application does not report as
            // matched sets the result to UnpackAmountError.
            if (app.trans.getCheckAmount() > 0 && !app.isAmountMatched()) {
                Log.d("ISOPackager", "Amount is not same");
                result = EnumTransErrCode.UnpackAmountError.getCode();
            }
            return result;
        }
        Log.e("ISOPackager", "MessageType Error");
        return EnumTransErrCode.UnpackMsgtypeError.getCode();
    }

    /**
     * Writes one field at packer's position according to its FieldDef format and returns 0, or -1
     * for field numbers outside 0 to 65. Fixed formats ignore the caller's length. Variable
     * formats write it as a BCD length prefix, and formats 5 and 6 also convert it from digits to
     * bytes.
     */
    public static int setField(int field, byte[] data, int length) {
        if (field >= 0 && field <= 65) {
            byte[] lenByte = new byte[1];
            byte[] lenBytes = new byte[2];
            FieldDef[] defs = packer.fieldTable != null ? packer.fieldTable : DefaultFields.TABLE;
            // Fields 0 and 1 are not marked; field n marks slot n - 2.
            if (field >= 2) {
                packer.fieldPresent[field - 2] = 1;
            }
            switch (defs[field].format) {
                case 0:
                    // A format 0 length is in bits, so a 64-bit bitmap takes 8 bytes; format 4 is
                    // a fixed digit count rounded up to bytes.
                    length = defs[field].length / 8;
                    break;
                case 4:
                    length = (defs[field].length + 1) / 2;
                    break;
                case 5:
                    // One-byte BCD length of digits: 19 gives 9 + 1 * 16 = 0x19, followed by 10
                    // data bytes.
                    lenByte[0] = (byte) (length % 10 + length / 10 * 16);
                    packer.write(lenByte, 0, 1);
                    length = (length + 1) / 2;
                    break;
                case 6:
                    // Two-byte BCD length: hundreds in the first byte, tens and units in the
                    // second, so 125 gives 0x01 0x25, followed by the packed digits.
                    lenBytes[0] = (byte) (length / 100);
                    lenBytes[1] = (byte) (length % 100 / 10 * 16 + length % 100 % 10);
                    packer.write(lenBytes, 0, 2);
                    length = (length + 1) / 2;
                    break;
                case 8:
                case 12:
                    length = defs[field].length;
                    break;
                case 10:
                case 14:
                    // Formats 10 and 14 use the same two-byte prefix, but the length counts bytes
                    // and is used unchanged; format 13 does the same with a one-byte prefix.
                    lenBytes[0] = (byte) (length / 100);
                    lenBytes[1] = (byte) (length % 100 / 10 * 16 + length % 100 % 10);
                    packer.write(lenBytes, 0, 2);
                    break;
                case 13:
                    lenByte[0] = (byte) (length % 10 + length / 10 * 16);
                    packer.write(lenByte, 0, 1);
                    break;
                default:
                    // Unknown formats write nothing, although the field is already marked present
                    // above.
                    length = 0;
                    break;
            }
            // A zero length writes no data bytes, although any length prefix above has already
            // been written.
            if (length != 0) {
                Log.d("ISOPackager",
                        new StringBuilder("field ").append(field).append(": ").append(length).append(" bytes").toString());
                packer.write(data, 0, length);
            }
            return 0;
        }
        return -1;
    }

    /**
     * Reads the next field from packer by the same format rules as setField, then verifies or
     * stores its value. Returns 0 or an error code; a zero size consumes nothing more and returns
     * 0.
     */
    private static int saveField(int field) {
        int result = 0;
        byte[] lenByte = new byte[1];
        byte[] lenBytes = new byte[2];
        FieldDef[] defs = packer.fieldTable != null ? packer.fieldTable : DefaultFields.TABLE;
        int size;
        switch (defs[field].format) {
            case 0:
                size = defs[field].length / 8;
                break;
            case 4:
                size = (defs[field].length + 1) / 2;
                break;
            case 5:
                packer.read(lenByte, 0, 1);
                // Digit lengths are rounded up to bytes, so a prefix of 0x19 gives (19 + 1) / 2 =
                // 10 bytes. lenByte keeps this prefix, and field 2 reuses it below for the digit
                // count.
                size = ((lenByte[0] >> 4 & 0xf) * 10 + (lenByte[0] & 0xf) + 1) / 2;
                break;
            case 6:
                packer.read(lenBytes, 0, 2);
                // Only the low nibble of the first length byte is read, so the hundreds digit runs
                // from 0 to 9.
                size = ((lenBytes[0] & 0xf) * 100 + (lenBytes[1] >> 4 & 0xf) * 10 + (lenBytes[1] & 0xf) + 1) / 2;
                break;
            case 8:
            case 12:
                size = defs[field].length;
                break;
            case 10:
            case 14:
                packer.read(lenBytes, 0, 2);
                size = (lenBytes[0] & 0xf) * 100 + (lenBytes[1] >> 4 & 0xf) * 10 + (lenBytes[1] & 0xf);
                break;
            case 13:
                packer.read(lenByte, 0, 1);
                size = (lenByte[0] >> 4 & 0xf) * 10 + (lenByte[0] & 0xf);
                break;
            default:
                size = 0;
                break;
        }
        if (size == 0) {
            return result;
        }
        Trans trans = app.trans;
        int code = app.trans.getTransCode();
        byte[] value = new byte[size];
        packer.read(value, 0, value.length);
        Log.d("ISOPackager",
                HexUtils.formatDump(new StringBuilder("field ").append(field).append(": ").toString(), value, size));
        switch (field) {
            case 2:
                {
                    // PAN checks are skipped in phase 2. Code 24 takes the PAN from the reply, cut
                    // to the digit count in the length prefix. Other codes compare the leading
                    // digits with the PAN sent, or with the second PAN for code 41, and only flag
                    // a mismatch.
                    byte[] digits = new byte[value.length * 2];
                    HexUtils.unpackBcd(value, 0, digits, 0, 20, 0);
                    if (app.getPhase() != 2) {
                        if (code == 24) {
                            int panLength = (lenByte[0] >> 4 & 0xf) * 10 + (lenByte[0] & 0xf);
                            app.trans.setPan(FieldPadder.bytesToString(digits).substring(0, panLength));
                            break;
                        }
                        int panLength = trans.getPan().length();
                        String expected = trans.getPan();
                        if (code == 41 && !TextUtils.isEmpty(app.trans.getSecondPan())) {
                            expected = app.trans.getSecondPan();
                            panLength = expected.length();
                        }
                        if (HexUtils.compareBytes(digits, 0, panLength, expected.getBytes(), 0, panLength) != 0) {
                            Log.e("ISOPackager", "Card number is not same");
                            panError = true;
                        }
                    }
                    break;
                }
            case 3:
                // A processing code that differs from the one sent fails the whole reply at once.
                if (HexUtils.compareBytes(processCode, 0, processCode.length, value, 0, value.length) != 0) {
                    Log.e("ISOPackager", "Processcode is not same");
                    return EnumTransErrCode.UnpackProcessCodeError.getCode();
                }
                break;
            case 4:
                {
                    // The difference is requested minus approved, so 10000 requested and 8000
                    // approved stores 2000.
                    int approved = AmountFormatter.parseAmount(value);
                    app.trans.setAmountDifference(app.trans.getAmount() - approved);
                    app.trans.setApprovedAmount(approved);
                    break;
                }
            case 11:
                // A trace mismatch only sets traceError; it fails the reply when field 39 reports
                // approval.
                if (HexUtils.bcdToInt(value) != trans.getTraceNo()) {
                    Log.e("ISOPackager", "Stan is not same");
                    traceError = true;
                }
                break;
            case 12:
                trans.setTime(FieldPadder.bytesToString(HexUtils.expandBcd(value)));
                break;
            case 13:
                trans.setDate(FieldPadder.bytesToString(HexUtils.expandBcd(value)));
                break;
            case 14:
                trans.setExpiryDate(FieldPadder.bytesToString(HexUtils.expandBcd(value)));
                break;
            case 15:
                app.trans.setSettleDate(FieldPadder.bytesToString(HexUtils.expandBcd(value)));
                break;
            case 20:
                trans.setField20Data(FieldPadder.bytesToString(value));
                break;
            case 32:
                trans.setAcquirerCode(FieldPadder.toHexString(value, false));
                break;
            case 37:
                trans.setRrn(FieldPadder.bytesToString(value));
                break;
            case 38:
                // A new auth code moves any existing one to the original auth code first, so one
                // earlier value is kept.
                if (trans.getAuthCode().length() > 0) {
                    trans.setOrigAuthCode(trans.getAuthCode());
                    trans.setAuthCode(FieldPadder.bytesToString(value));
                    break;
                }
                trans.setAuthCode(FieldPadder.bytesToString(value));
                break;
            case 39:
                trans.setResponseCode(value);
                // PAN and trace mismatches matter only for approved replies; a declined reply
                // keeps its response code and parsing goes on.
                if (app.isApproved()) {
                    if (panError) {
                        return EnumTransErrCode.UnpackPanError.getCode();
                    }
                    if (traceError) {
                        return EnumTransErrCode.UnpackTraceError.getCode();
                    }
                }
                break;
            case 41:
                {
                    byte[] bytes = messages.getString(2).getBytes();
                    // Code 75 adopts the terminal and merchant ids from the reply; all other codes
                    // require them to equal settings 2 and 1.
                    if (trans.getTransCode() == 75) {
                        trans.setTerminalId(FieldPadder.bytesToString(value));
                        break;
                    }
                    if (HexUtils.compareBytes(bytes, 0, bytes.length, value, 0, value.length) != 0) {
                        Log.e("ISOPackager", "TID is not same");
                        return EnumTransErrCode.UnpackTidError.getCode();
                    }
                    break;
                }
            case 42:
                {
                    byte[] bytes = messages.getString(1).getBytes();
                    if (trans.getTransCode() == 75) {
                        trans.setMerchantId(FieldPadder.bytesToString(value));
                        break;
                    }
                    if (HexUtils.compareBytes(bytes, 0, bytes.length, value, 0, value.length) != 0) {
                        Log.e("ISOPackager", "MID is not same");
                        return EnumTransErrCode.UnpackMidError.getCode();
                    }
                    break;
                }
            case 43:
                // Only an approved type 75 reply updates setting 0, with the field 43 text decoded
                // as GB2312 and cleaned by FieldPadder.cleanText. A decoding failure leaves the
                // setting unchanged.
                if (app.getTransType() == 75 && app.isApproved()) {
                    try {
                        app.terminalParams.setString(0, FieldPadder.cleanText(new String(value, "GB2312")));
                    } catch (UnsupportedEncodingException e) {}
                }
                break;
            case 44:
                {
                    byte[] issuerBank = new byte[8];
                    byte[] acquirerBank = new byte[8];
                    // The issuer bank id is bytes 0–7 and the acquirer bank id bytes 11–18, so the
                    // value needs at least 19 bytes; bytes 8–10 are not read.
                    System.arraycopy(value, 0, issuerBank, 0, 8);
                    System.arraycopy(value, 11, acquirerBank, 0, 8);
                    trans.setIssuerBankId(FieldPadder.bytesToString(issuerBank));
                    trans.setAcquirerBankId(FieldPadder.bytesToString(acquirerBank));
                    break;
                }
            case 47:
                handleField47(value);
                break;
            case 48:
                handleField48(value);
                break;
            case 54:
                {
                    byte[] amountBytes = new byte[12];
                    // The amount is the 12 digits at bytes 8–19. Codes 0, 1 and 54 apply a sign
                    // from byte 7, codes 20 and 22 store the amount unsigned, and other codes
                    // ignore it. Non-digit text makes parseLong throw, which unpack reports as
                    // UnpackMsgtypeError.
                    System.arraycopy(value, 8, amountBytes, 0, 12);
                    long balance = Long.parseLong(FieldPadder.bytesToString(amountBytes));
                    if (code != 0 && code != 1 && code != 54) {
                        if (code != 20 && code != 22) {
                            break;
                        }
                        trans.setBalance(balance);
                        break;
                    }
                    // 'D' marks a debit balance
                    trans.setBalance(value[7] == 68 ? -balance : balance);
                    break;
                }
            case 55:
                trans.setIccResponse(value, 0, value.length);
                break;
            case 60:
                // Fields 60, 62 and 63 are applied only when the response code already read means
                // approval; bitmap order puts field 39 before them.
                if (app.isApproved()) {
                    handleField60(value);
                }
                break;
            case 62:
                if (app.isApproved()) {
                    handleField62(value);
                }
                break;
            case 63:
                if (app.isApproved()) {
                    handleField63(value);
                }
                break;
            case 64:
                trans.setHasMac(true);
                trans.setMac(value);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Applies field 47 only to approved replies. Type 75 maps one ASCII digit per entry of
     * flagIds, starting at byte 3, to a setting flag, inside batch mode, and then restores the
     * previous mode. Types 77 to 82 store the whole field as the merchant id. Returns false only
     * when the type 75 data is too short.
     */
    private static boolean handleField47(byte[] data) {
        if (app.isApproved()) {
            if (app.getTransType() == 75) {
                // setting ids in the order the host sends their flags
                int[] flagIds = {0, 4, 5, 7, 8, 1, 13, 3, 9, 10, 6, 57, 35, -1, -1, 17, 18, 20, 21, 39, 24, 25, 26, 27, 42};
                // 25 ids plus 3 leading bytes need at least 28 bytes; a shorter field changes
                // nothing.
                if (data.length < 3 + flagIds.length) {
                    return false;
                }
                boolean previous = messages.setBatchMode(true);
                for (int i = 0; i < flagIds.length; i++) {
                    // Id 39 writes the same digit to flags 39, 40 and 37, as handleField62 does
                    // when it spreads one switch bit over those three.
                    if (flagIds[i] == 39) {
                        messages.setFlag(39, data[3 + i] - 48);
                        messages.setFlag(40, data[3 + i] - 48);
                        messages.setFlag(37, data[3 + i] - 48);
                    } else {
                        messages.setFlag(flagIds[i], data[3 + i] - 48);
                    }
                }
                messages.setBatchMode(previous);
                return true;
            }
            if (app.getTransType() == 78 || app.getTransType() == 77 || app.getTransType() == 79
                    || app.getTransType() == 81 || app.getTransType() == 80 || app.getTransType() == 82) {
                app.trans.setMerchantId(FieldPadder.bytesToString(data));
            }
        }
        return true;
    }

    // Settlement result for domestic and foreign cards
    private static boolean handleField48(byte[] data) {
        // Acts only for code 59. The reply is expanded to digits; digits 30 and 61, the slots
        // packField48 leaves unwritten, hold the domestic and foreign results.
        Trans trans = app.trans;
        if (59 != trans.getTransCode()) {
            return true;
        }
        byte[] digits = new byte[data.length * 2];
        HexUtils.unpackBcd(data, 0, digits, 0, digits.length, 0);
        int flags = 0;
        String domesticCode;
        int domesticFlags;
        // Domestic digit '1' gives response 00 and flag 0x10, while '2' and '3' give UP with 0x20
        // or 0x40. Any other digit returns false before anything is stored.
        if (digits[30] == 49) {
            domesticCode = "00";
            domesticFlags = flags | 0x10;
        } else {
            if (digits[30] != 50 && digits[30] != 51) {
                return false;
            }
            domesticCode = "UP";
            domesticFlags = flags | (digits[30] == 50 ? 32 : 64);
        }
        trans.setResponseCode(domesticCode.getBytes());
        String foreignCode;
        int settleFlags;
        // Foreign digit '1' adds 0x01 and keeps the domestic response, while '2' and '3' set UP
        // with 0x02 or 0x04. Any other digit sets UE with 0x08. With both digits '1' the flags are
        // 0x11 = 17, the value packField60 tests for.
        if (digits[61] == 49) {
            foreignCode = null;
            settleFlags = domesticFlags | 1;
        } else if (digits[61] != 50 && digits[61] != 51) {
            foreignCode = "UE";
            settleFlags = domesticFlags | 8;
        } else {
            foreignCode = "UP";
            settleFlags = domesticFlags | (digits[61] == 50 ? 2 : 4);
        }
        if (foreignCode != null) {
            trans.setResponseCode(foreignCode.getBytes());
        }
        Log.d("ISOPackager", new StringBuilder("Set SettleFlag = ").append(settleFlags).toString());
        // The flags go to setting 7, replacing its earlier value.
        messages.setInt(7, settleFlags);
        return true;
    }

    /**
     * Code 11 takes the batch number from bytes 1–3. Codes 79 and 82 switch both type and code to
     * 79 when bit 0 of byte 0 is set and to 82 otherwise. Code 83 stores byte 0 as the auth type.
     */
    private static void handleField60(byte[] data) {
        if (11 == app.trans.getTransCode()) {
            byte[] batchBytes = new byte[3];
            System.arraycopy(data, 1, batchBytes, 0, 3);
            app.trans.setBatchNo(HexUtils.bcdToInt(batchBytes));
        } else if (79 != app.trans.getTransCode() && 82 != app.trans.getTransCode()) {
            if (83 == app.trans.getTransCode()) {
                app.trans.setAuthType(data[0]);
            }
        } else if ((data[0] & 1) != 0) {
            app.setTransType(79);
            app.trans.setTransCode(79);
        } else {
            app.setTransType(82);
            app.trans.setTransCode(82);
        }
    }

    /**
     * Applies field 62 of an approved reply by transaction code. Each copy below expects the value
     * to hold at least as many bytes as that code reads.
     */
    private static void handleField62(byte[] data) {
        byte stage = app.trans.getDownloadStage();
        switch (app.trans.getTransCode()) {
            case 11:
                // Code 11 fills the PIN key, its check value, the MAC key and its check value from
                // bytes 0–15, 16–19, 20–27 and 36–39; bytes 28–35 are not read.
                System.arraycopy(data, 0, app.pinKey, 0, 16);
                System.arraycopy(data, 16, app.pinKeyCheck, 0, 4);
                System.arraycopy(data, 20, app.macKey, 0, 8);
                System.arraycopy(data, 36, app.macKeyCheck, 0, 4);
                break;
            case 17:
                {
                    // Instalment data: first amount 0–11, currency 12–14, fee 15–26, first fee
                    // 40–51 and per-period fee 52–63; bytes 27–39 are not read.
                    byte[] amountBytes = new byte[12];
                    System.arraycopy(data, 0, amountBytes, 0, 12);
                    app.trans.setInstallmentFirstAmount(NumberUtils.parseNumber(amountBytes, 0, 10, false));
                    byte[] currency = new byte[3];
                    System.arraycopy(data, 12, currency, 0, 3);
                    app.trans.setInstallmentCurrency(new String(currency));
                    System.arraycopy(data, 15, amountBytes, 0, 12);
                    app.trans.setInstallmentFee(NumberUtils.parseNumber(amountBytes, 0, 10, false));
                    System.arraycopy(data, 40, amountBytes, 0, 12);
                    app.trans.setInstallmentFirstFee(NumberUtils.parseNumber(amountBytes, 0, 10, false));
                    byte[] periodFee = new byte[12];
                    System.arraycopy(data, 52, periodFee, 0, 12);
                    app.trans.setInstallmentPeriodFee(NumberUtils.parseNumber(periodFee, 0, 10, false));
                    break;
                }
            case 20:
                {
                    // Code 20 reads redeemed points from bytes 0–9 and the pay amount from 10–21.
                    byte[] points = new byte[10];
                    System.arraycopy(data, 0, points, 0, 10);
                    app.trans.setRedeemedPoints(NumberUtils.parseNumber(points, 0, 10, false));
                    byte[] amountBytes = new byte[12];
                    System.arraycopy(data, 10, amountBytes, 0, 12);
                    app.trans.setPointsPayAmount(NumberUtils.parseNumber(amountBytes, 0, 10, false));
                    break;
                }
            case 41:
                {
                    byte[] amountBytes = new byte[12];
                    System.arraycopy(data, 0, amountBytes, 0, 12);
                    app.trans.setBalance(Long.parseLong(FieldPadder.bytesToString(amountBytes)));
                    break;
                }
            case 69:
                {
                    // Code 69 hands stages 1, 2 and 3 to the CAPK, AID and download-list parsers;
                    // other stages carry the parameter list below.
                    if (stage == 1) {
                        saveCapk(data);
                        break;
                    }
                    if (stage == 2) {
                        saveAid(data);
                        break;
                    }
                    if (stage == 3) {
                        saveDownloadList(data);
                        break;
                    }
                    // parameter list: two-digit id followed by its value
                    int remaining = data.length;
                    int offset = 0;
                    byte[] idBytes = new byte[2];
                    byte[] twoDigits = new byte[2];
                    // Each id decides how many value bytes follow. Ids 1–5, 11, 14–17 and 51 are
                    // skipped without storing, and an unknown id ends the loop, since its size is
                    // unknown. For example 1245 sets setting 13 to 45 and moves the offset from 0
                    // to 4.
                    while (remaining > 0) {
                        System.arraycopy(data, offset, idBytes, 0, 2);
                        offset += 2;
                        remaining -= 2;
                        int skip = 0;
                        switch (Integer.parseInt(FieldPadder.bytesToString(idBytes))) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                skip = 1;
                                break;
                            case 11:
                                skip = 2;
                                break;
                            case 12:
                                // Ids 12, 19 and 27 store two digits as settings 13, 21 and 17;
                                // ids 13, 23 and 25 store one digit as settings 12, 11 and 14.
                                System.arraycopy(data, offset, twoDigits, 0, 2);
                                messages.setInt(13, Integer.parseInt(FieldPadder.trimText(new String(twoDigits), 0)));
                                skip = 2;
                                break;
                            case 13:
                                messages.setInt(12, data[offset] - 48);
                                skip = 1;
                                break;
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                                skip = 14;
                                break;
                            case 18:
                                // Ids 18, 20 and 21 store true in flags 95, 22 and 42 for any byte
                                // other than '0'.
                                messages.setBoolean(95, data[offset] != 48);
                                skip = 1;
                                break;
                            case 19:
                                System.arraycopy(data, offset, twoDigits, 0, 2);
                                messages.setInt(21, Integer.parseInt(FieldPadder.trimText(new String(twoDigits), 0)));
                                skip = 2;
                                break;
                            case 20:
                                messages.setBoolean(22, data[offset] != 48);
                                skip = 1;
                                break;
                            case 21:
                                messages.setBoolean(42, data[offset] != 48);
                                skip = 1;
                                break;
                            case 22:
                                {
                                    byte[] merchantName = new byte[40];
                                    System.arraycopy(data, offset, merchantName, 0, 40);
                                    try {
                                        // Id 22 carries a 40-byte GB2312 merchant name, which is
                                        // trimmed and stored as setting 0.
                                        messages.setString(0, FieldPadder.trimText(new String(merchantName, "GB2312"), 0));
                                    } catch (UnsupportedEncodingException e) {}
                                    skip = 40;
                                    break;
                                }
                            case 23:
                                messages.setInt(11, data[offset] - 48);
                                skip = 1;
                                break;
                            case 25:
                                messages.setInt(14, data[offset] - 48);
                                skip = 1;
                                break;
                            case 26:
                                {
                                    byte[] switches = new byte[4];
                                    System.arraycopy(data, offset, switches, 0, 4);
                                    // Id 26 spreads four switch bytes over flags inside batch mode
                                    // and restores the previous mode afterwards. Each flag
                                    // receives the masked bit itself, e.g. 0x80 or 0, not 1 or 0.
                                    // Bit 0x10 of byte 2 goes to three flags and bit 0x80 of byte
                                    // 3 to two.
                                    boolean previous = messages.setBatchMode(true);
                                    messages.setFlag(0, switches[0] & 0x80);
                                    messages.setFlag(4, switches[0] & 0x40);
                                    messages.setFlag(5, switches[0] & 0x20);
                                    messages.setFlag(7, switches[0] & 0x10);
                                    messages.setFlag(8, switches[0] & 8);
                                    messages.setFlag(1, switches[0] & 4);
                                    messages.setFlag(13, switches[0] & 2);
                                    messages.setFlag(3, switches[0] & 1);
                                    messages.setFlag(9, switches[1] & 0x80);
                                    messages.setFlag(10, switches[1] & 0x40);
                                    messages.setFlag(6, switches[1] & 0x20);
                                    messages.setFlag(35, switches[1] & 8);
                                    messages.setFlag(17, switches[1] & 1);
                                    messages.setFlag(18, switches[2] & 0x80);
                                    messages.setFlag(20, switches[2] & 0x40);
                                    messages.setFlag(21, switches[2] & 0x20);
                                    int sharedFlag = switches[2] & 0x10;
                                    messages.setFlag(37, sharedFlag);
                                    messages.setFlag(39, sharedFlag);
                                    messages.setFlag(40, sharedFlag);
                                    messages.setFlag(24, switches[2] & 8);
                                    messages.setFlag(25, switches[2] & 4);
                                    messages.setFlag(26, switches[2] & 2);
                                    messages.setFlag(27, switches[2] & 1);
                                    int lastFlag = switches[3] & 0x80;
                                    messages.setFlag(44, lastFlag);
                                    messages.setFlag(42, lastFlag);
                                    messages.setBatchMode(previous);
                                    skip = 4;
                                    break;
                                }
                            case 27:
                                System.arraycopy(data, offset, twoDigits, 0, 2);
                                messages.setInt(17, Integer.parseInt(FieldPadder.trimText(new String(twoDigits), 0)));
                                skip = 2;
                                break;
                            case 51:
                                skip = 12;
                                break;
                            default:
                                remaining = 0;
                                break;
                        }
                        if (skip != 0) {
                            offset += skip;
                            remaining -= skip;
                        }
                    }
                    break;
                }
            case 71:
                // Code 71 stages 1 and 2 store byte 0 as the download status and append the rest
                // to the download data, unless the status is '0' or nothing follows.
                if (stage != 1 && stage != 2) {
                    break;
                }
                app.trans.setDownloadStatus(data[0]);
                if (data[0] != 48 && data.length > 1) {
                    if (stage == 2) {
                        // Stage 2 counts records, each 3 header bytes plus the length at its third
                        // byte. Data of 1 + 8 + 5 bytes with lengths 5 and 2 steps i from 1 to 9
                        // to 14 and adds two.
                        for (int i = 1; i < data.length; i += 3 + data[i + 2]) {
                            app.trans.setDownloadCount(app.trans.getDownloadCount() + 1);
                        }
                    }
                    app.trans.appendDownloadData(data, 1, data.length - 1);
                }
                if (stage == 1) {
                    // Stage 1 derives the count from the total stored length in 23-byte records;
                    // for example 92 bytes give 4.
                    app.trans.setDownloadCount(app.trans.getDownloadLength() / 23);
                }
                break;
            case 75:
                // Code 75 keeps the first 20 bytes as app.tmkData in a new array, replacing any
                // earlier one.
                app.tmkData = new byte[20];
                System.arraycopy(data, 0, app.tmkData, 0, 20);
                break;
            case 78:
            case 81:
                app.trans.setField62Text(FieldPadder.bytesToString(data));
                break;
            default:
                break;
        }
    }

    // Card organisation code followed by up to three 20-byte GB2312 messages
    private static void handleField63(byte[] data) {
        Trans trans = app.trans;
        // Code 11 replies are ignored. Otherwise bytes 0–2 are the organisation code, and the rest
        // splits into issuer, centre and acquirer messages of up to 20 bytes each.
        if (11 == trans.getTransCode()) {
            return;
        }
        int offset = 0;
        byte[] orgCode = new byte[3];
        System.arraycopy(data, 0, orgCode, 0, 3);
        trans.setCardOrgCode(FieldPadder.bytesToString(orgCode));
        offset += 3;
        int remaining = data.length - offset;
        if (remaining > 0) {
            // The first two messages take a full 20 bytes only when more than 20 remain, so a
            // final part of exactly 20 goes whole into the current message. For example 3 + 25
            // bytes give an issuer message of 20 and a centre message of 5.
            if (remaining > 20) {
                byte[] part = new byte[20];
                System.arraycopy(data, offset, part, 0, 20);
                try {
                    trans.setIssuerMessage(new String(part, "GB2312"));
                } catch (UnsupportedEncodingException e) {}
                offset += 20;
                remaining -= 20;
                if (remaining > 0) {
                    if (remaining > 20) {
                        System.arraycopy(data, offset, part, 0, 20);
                        try {
                            trans.setCenterMessage(new String(part, "GB2312"));
                        } catch (UnsupportedEncodingException e) {}
                        offset += 20;
                        remaining -= 20;
                        if (remaining > 0) {
                            // The third message takes at most 20 bytes; anything beyond that is
                            // ignored.
                            if (remaining >= 20) {
                                System.arraycopy(data, offset, part, 0, 20);
                                try {
                                    trans.setAcquirerMessage(new String(part, "GB2312"));
                                } catch (UnsupportedEncodingException e) {}
                            } else {
                                byte[] tail = new byte[remaining];
                                System.arraycopy(data, offset, tail, 0, remaining);
                                try {
                                    trans.setAcquirerMessage(new String(tail, "GB2312"));
                                } catch (UnsupportedEncodingException e) {}
                            }
                        }
                    } else {
                        byte[] tail = new byte[remaining];
                        System.arraycopy(data, offset, tail, 0, remaining);
                        try {
                            trans.setCenterMessage(new String(tail, "GB2312"));
                        } catch (UnsupportedEncodingException e) {}
                    }
                }
            } else {
                byte[] tail = new byte[remaining];
                System.arraycopy(data, offset, tail, 0, remaining);
                try {
                    trans.setIssuerMessage(new String(tail, "GB2312"));
                } catch (UnsupportedEncodingException e) {}
            }
        }
    }

}
