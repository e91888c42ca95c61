/*
 * Fixed set of hash algorithm constants, each pairing a name with its digest length in bytes and a
 * one-byte id; the private constructor means only these seven instances exist.
 */
package com.rsa.sslj.handshake;

public final class HashAlgorithm2 {
	/**
	 * NONE has digest length 0 and id 0, and the ids of the others run from 1 for MD5 to 6 for
	 * SHA512.
	 */
	public static final HashAlgorithm2 NONE   = new HashAlgorithm2("NULL"  , 0 , (byte) 0);
	public static final HashAlgorithm2 MD5    = new HashAlgorithm2("MD5"   , 16, (byte) 1);
	public static final HashAlgorithm2 SHA1   = new HashAlgorithm2("SHA1"  , 20, (byte) 2);
	public static final HashAlgorithm2 SHA224 = new HashAlgorithm2("SHA224", 28, (byte) 3);
	public static final HashAlgorithm2 SHA256 = new HashAlgorithm2("SHA256", 32, (byte) 4);
	public static final HashAlgorithm2 SHA384 = new HashAlgorithm2("SHA384", 48, (byte) 5);
	public static final HashAlgorithm2 SHA512 = new HashAlgorithm2("SHA512", 64, (byte) 6);
	
	private String name;
	private int digestLength;
	private byte id;

	private HashAlgorithm2(String name, int digestLength, byte id) {
		this.name = name;
		this.digestLength = digestLength;
		this.id = id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public int getDigestLength() {
		return this.digestLength;
	}
	
	public byte getId() {
		return this.id;
	}
}
