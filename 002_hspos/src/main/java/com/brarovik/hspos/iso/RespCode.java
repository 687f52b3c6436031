package com.brarovik.hspos.iso;

/**
 * One row of ResponseCodes: a two-character host response code and its display text.
 */
public class RespCode {
	public final String code;
	public final String description;
	// The same text under the names other callers read.
	public final String desc;
	public final String message;

	public RespCode(String code, String description) {
		this.code = code;
		this.description = description;
		this.desc = description;
		this.message = description;
	}
}
