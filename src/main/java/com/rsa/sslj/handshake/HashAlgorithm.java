/*
 * Four fixed instances, each pairing a one-byte code from 0 to 3 with a display name. The
 * constructor is private and the class is final, so these constants are the only instances and can
 * be compared by reference.
 */
package com.rsa.sslj.handshake;

public final class HashAlgorithm {
	public static final HashAlgorithm ANON = new HashAlgorithm((byte) 0, "ANON");
	public static final HashAlgorithm RSA = new HashAlgorithm((byte) 1, "RSA");
	public static final HashAlgorithm DSA = new HashAlgorithm((byte) 2, "DSA");
	public static final HashAlgorithm ECDSA = new HashAlgorithm((byte) 3, "ECDSA");

	private byte code;
	private String name;

	private HashAlgorithm(byte suitebHash, String name) {
		this.code = suitebHash;
		this.name = name;
	}

	public byte getCode() {
		return this.code;
	}

	public String getName() {
		return this.name;
	}
}
