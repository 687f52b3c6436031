/*
 * Holds one CA public key as a download fills it in. toBytes packs the key into TLV with
 * AidParam's tlv helper, and ParamDao.load stores that blob beside the RID and key index.
 */
package com.brarovik.hspos.db;

import java.io.ByteArrayOutputStream;

import com.brarovik.util.FieldPadder;

/**
 * One CA public key from a public-key download. toBytes gives it to the kernel as TLV under the
 * tags it was downloaded with.
 */
public class CapkParam {
	/**
	 * The RID, modulus, exponent and checksum are hex text and start empty; index, hashAlgorithm
	 * and algorithm are single bytes.
	 */
	private String rid = "";
	private byte index;
	private String expiryDate = "";
	private byte hashAlgorithm;
	private byte algorithm;
	private String modulus = "";
	private String exponent = "";
	private String checksum = "";

	public String getRid() { return rid; }
	public void setRid(String rid) { this.rid = rid; }
	public byte getIndex() { return index; }
	public void setIndex(byte index) { this.index = index; }
	public void setExpiryDate(String expiryDate) { this.expiryDate = expiryDate; }
	public void setHashAlgorithm(byte hashAlgorithm) { this.hashAlgorithm = hashAlgorithm; }
	public void setAlgorithm(byte algorithm) { this.algorithm = algorithm; }
	public void setModulus(String modulus) { this.modulus = modulus; }
	public void setExponent(String exponent) { this.exponent = exponent; }
	public void setChecksum(String checksum) { this.checksum = checksum; }

	/** The key itself: the modulus (hex). */
	public String getKey() { return modulus; }

	/**
	 * Tag 9F06 carries the RID here, the same tag AidParam uses for the AID.
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AidParam.tlv(out, 0x9F06, FieldPadder.hexToBytes(rid));
		AidParam.tlv(out, 0x9F22, new byte[] { index });
		// Unlike the hex fields, the expiry goes out as the characters of its text in the
		// platform's default charset, so 8 characters give 8 bytes.
		AidParam.tlv(out, 0xDF05, expiryDate.getBytes());
		AidParam.tlv(out, 0xDF06, new byte[] { hashAlgorithm });
		AidParam.tlv(out, 0xDF07, new byte[] { algorithm });
		AidParam.tlv(out, 0xDF02, FieldPadder.hexToBytes(modulus));
		AidParam.tlv(out, 0xDF04, FieldPadder.hexToBytes(exponent));
		AidParam.tlv(out, 0xDF03, FieldPadder.hexToBytes(checksum));
		return out.toByteArray();
	}
}
