/*
 * Collects the EMV parameters of one AID as setters fill them in from a download. toBytes then
 * packs them into one TLV byte string, which AidDao.load stores in the data column beside the AID
 * text. Every field starts as an empty string or zero, and toBytes writes every tag whether or not
 * its setter was called. The static tlv helper is package-visible, so CapkParam packs its keys
 * with it.
 */
package com.brarovik.hspos.db;

import java.io.ByteArrayOutputStream;

import com.brarovik.util.AmountFormatter;
import com.brarovik.util.FieldPadder;

/**
 * The EMV parameters of one application (AID) from an IC parameter download. toBytes gives them
 * to the kernel as TLV under the tags they were downloaded with.
 */
public class AidParam {
	/**
	 * The hex-text fields start empty rather than null, so toBytes never passes null to
	 * FieldPadder.hexToBytes unless a setter was given null.
	 */
	private String aid = "";
	private String appVersion = "";
	/**
	 * floorLimit and thresholdValue go out as four raw bytes through binary. ecTransLimit and the
	 * three contactless limits go out through AmountFormatter.toBcd instead.
	 */
	private int floorLimit;
	private int ecTransLimit;
	/**
	 * Each byte field becomes a value exactly one byte long.
	 */
	private byte partialMatch;
	private String tacDefault = "";
	private String tacOnline = "";
	private String tacDenial = "";
	private String defaultDdol = "";
	private int thresholdValue;
	private byte maxTargetPercent;
	private byte targetPercent;
	private byte onlinePinSupported;
	private int clFloorLimit;
	private int clTransLimit;
	private int cvmLimit;
	private String transCurrencyCode = "";
	private byte currencyExponent;
	private String tdol = "";
	private String acquirerIdentifier = "";
	private String merchantCategoryCode = "";

	public String getAid() { return aid; }
	public void setAid(String aid) { this.aid = aid; }
	public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
	public void setFloorLimit(int floorLimit) { this.floorLimit = floorLimit; }
	public void setEcTransLimit(int ecTransLimit) { this.ecTransLimit = ecTransLimit; }
	public void setPartialMatch(byte partialMatch) { this.partialMatch = partialMatch; }
	public void setTacDefault(String tacDefault) { this.tacDefault = tacDefault; }
	public void setTacOnline(String tacOnline) { this.tacOnline = tacOnline; }
	public void setTacDenial(String tacDenial) { this.tacDenial = tacDenial; }
	public void setDefaultDdol(String defaultDdol) { this.defaultDdol = defaultDdol; }
	public void setThresholdValue(int thresholdValue) { this.thresholdValue = thresholdValue; }
	public void setMaxTargetPercent(byte maxTargetPercent) { this.maxTargetPercent = maxTargetPercent; }
	public void setTargetPercent(byte targetPercent) { this.targetPercent = targetPercent; }
	public void setOnlinePinSupported(byte onlinePinSupported) { this.onlinePinSupported = onlinePinSupported; }
	public void setClFloorLimit(int clFloorLimit) { this.clFloorLimit = clFloorLimit; }
	public void setClTransLimit(int clTransLimit) { this.clTransLimit = clTransLimit; }
	public void setCvmLimit(int cvmLimit) { this.cvmLimit = cvmLimit; }
	public void setTransCurrencyCode(String transCurrencyCode) { this.transCurrencyCode = transCurrencyCode; }
	public void setCurrencyExponent(byte currencyExponent) { this.currencyExponent = currencyExponent; }
	public void setTdol(String tdol) { this.tdol = tdol; }
	public void setAcquirerIdentifier(String acquirerIdentifier) { this.acquirerIdentifier = acquirerIdentifier; }
	public void setMerchantCategoryCode(String merchantCategoryCode) { this.merchantCategoryCode = merchantCategoryCode; }

	/**
	 * Writes the 21 tags in this fixed order, each one once, so the stored blob holds the same
	 * entries in the same sequence for every AID.
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tlv(out, 0x9F06, FieldPadder.hexToBytes(aid));
		tlv(out, 0x9F09, FieldPadder.hexToBytes(appVersion));
		tlv(out, 0xDF01, new byte[] { partialMatch });
		tlv(out, 0xDF11, FieldPadder.hexToBytes(tacDefault));
		tlv(out, 0xDF12, FieldPadder.hexToBytes(tacOnline));
		tlv(out, 0xDF13, FieldPadder.hexToBytes(tacDenial));
		// For example, a floor limit of 50000 (0xC350) goes out as 9F 1B 04 00 00 C3 50.
		tlv(out, 0x9F1B, binary(floorLimit));
		tlv(out, 0xDF15, binary(thresholdValue));
		tlv(out, 0xDF16, new byte[] { maxTargetPercent });
		tlv(out, 0xDF17, new byte[] { targetPercent });
		tlv(out, 0xDF14, FieldPadder.hexToBytes(defaultDdol));
		tlv(out, 0xDF18, new byte[] { onlinePinSupported });
		// These four limits use AmountFormatter.toBcd rather than binary, so their bytes follow
		// that formatter's encoding, not the big-endian integer form of floorLimit.
		tlv(out, 0x9F7B, AmountFormatter.toBcd(ecTransLimit, true));
		tlv(out, 0xDF19, AmountFormatter.toBcd(clFloorLimit, true));
		tlv(out, 0xDF20, AmountFormatter.toBcd(clTransLimit, true));
		tlv(out, 0xDF21, AmountFormatter.toBcd(cvmLimit, true));
		tlv(out, 0x5F2A, FieldPadder.hexToBytes(transCurrencyCode));
		tlv(out, 0x5F36, new byte[] { currencyExponent });
		// 0x97 is not above 0xFF, so tlv writes a one-byte tag here.
		tlv(out, 0x97, FieldPadder.hexToBytes(tdol));
		tlv(out, 0x9F01, FieldPadder.hexToBytes(acquirerIdentifier));
		tlv(out, 0x9F15, FieldPadder.hexToBytes(merchantCategoryCode));
		return out.toByteArray();
	}

	/**
	 * Big-endian, most significant byte first. The unsigned shifts take the bits as they stand, so
	 * a negative value gives its two's-complement bytes.
	 */
	private static byte[] binary(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/** Appends one tag (one or two bytes), a one-byte length and the value. */
	static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
		// Tags above 0xFF are written high byte first. For example, 0x9F06 is written as 9F and
		// then 06.
		if (tag > 0xFF) {
			out.write(tag >> 8);
		}
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so this writes the second
		// byte of a two-byte tag, or the only byte of a one-byte tag.
		out.write(tag);
		// The length is also written through write(int), so it occupies a single byte. For
		// example, a four-byte value gives 04.
		out.write(value.length);
		out.write(value, 0, value.length);
	}
}
