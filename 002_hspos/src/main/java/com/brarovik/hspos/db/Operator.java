package com.brarovik.hspos.db;

/**
 * An ordinary operator: a two-digit code and a four-digit password. The supervisor "00" and the
 * system administrator "99" are not operators of this kind; their passwords are settings.
 */
public class Operator {
	private final String code;
	private final String password;

	public Operator(String code, String password) {
		this.code = code;
		this.password = password;
	}

	public String getCode() {
		return code;
	}

	public String getPassword() {
		return password;
	}

	/** Operators have no name of their own; lists show the code. */
	public String getName() {
		return code;
	}
}
