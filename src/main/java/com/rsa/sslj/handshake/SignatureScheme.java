/*
 * Pairs a HashAlgorithm2 value with a HashAlgorithm value as one signature scheme, with a fixed
 * set of constants. Each constant registers itself under a two-byte code at class load, which lets
 * fromCodes and parse turn code pairs back into constants, while toBytes writes them out in the
 * same layout. getSupported picks one of two preference orders from a security property and drops
 * schemes whose names are disabled. fromAlgorithmName maps name strings through regular
 * expressions.
 */
package com.rsa.sslj.handshake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class SignatureScheme {

	/**
	 * Must be declared before the constants, because each constant's constructor puts itself here
	 * during class initialization and the map would still be null otherwise.
	 */
	private static final Map ALGORITHMS_BY_CODE = new HashMap(32, 1);

	/**
	 * Patterns are applied with matches(), so the whole name must fit and case counts; SHA-?1?
	 * lets SHA, SHA-, SHA1 and SHA-1 all stand for the SHA1 variant, e.g. SHAwithRSA matches
	 * sha1Rsa.
	 */
	private static final Pattern md5Rsa = Pattern.compile("MD5(?:/|with)RSA");
	private static final Pattern sha1Rsa = Pattern
			.compile("SHA-?1?(?:/|with)RSA");
	private static final Pattern sha224Rsa = Pattern
			.compile("SHA-?224(?:/|with)RSA");
	private static final Pattern sha256Rsa = Pattern
			.compile("SHA-?256(?:/|with)RSA");
	private static final Pattern sha384Rsa = Pattern
			.compile("SHA-?384(?:/|with)RSA");
	private static final Pattern sha512Rsa = Pattern
			.compile("SHA-?512(?:/|with)RSA");
	/**
	 * Also accepts a bare ECDSA or ecdsa-with-SHA1 as the SHA1 variant; sha1Dsa likewise accepts a
	 * bare DSA.
	 */
	private static final Pattern sha1Ecdsa = Pattern
			.compile("SHA-?1?(?:/|with)ECDSA|ECDSA|ecdsa-with-SHA1");
	private static final Pattern sha224Ecdsa = Pattern
			.compile("SHA-?224(?:/|with)ECDSA");
	private static final Pattern sha256Ecdsa = Pattern
			.compile("SHA-?256(?:/|with)ECDSA");
	private static final Pattern sha384Ecdsa = Pattern
			.compile("SHA-?384(?:/|with)ECDSA");
	private static final Pattern sha512Ecdsa = Pattern
			.compile("SHA-?512(?:/|with)ECDSA");
	private static final Pattern sha1Dsa = Pattern
			.compile("SHA-?1?(?:/|with)DSA|DSA");
	private static final Pattern sha256Dsa = Pattern
			.compile("SHA-?256(?:/|with)DSA|2.16.840.1.101.3.4.3.2");

	public static final SignatureScheme DSA_SHA1 = new SignatureScheme(
			HashAlgorithm2.SHA1, HashAlgorithm.DSA);
	public static final SignatureScheme DSA_SHA256 = new SignatureScheme(
			HashAlgorithm2.SHA256, HashAlgorithm.DSA);
	public static final SignatureScheme RSA_MD5 = new SignatureScheme(
			HashAlgorithm2.MD5, HashAlgorithm.RSA);
	public static final SignatureScheme RSA_SHA1 = new SignatureScheme(
			HashAlgorithm2.SHA1, HashAlgorithm.RSA);
	public static final SignatureScheme RSA_SHA224 = new SignatureScheme(
			HashAlgorithm2.SHA224, HashAlgorithm.RSA);
	public static final SignatureScheme RSA_SHA256 = new SignatureScheme(
			HashAlgorithm2.SHA256, HashAlgorithm.RSA);
	public static final SignatureScheme RSA_SHA384 = new SignatureScheme(
			HashAlgorithm2.SHA384, HashAlgorithm.RSA);
	public static final SignatureScheme RSA_SHA512 = new SignatureScheme(
			HashAlgorithm2.SHA512, HashAlgorithm.RSA);
	public static final SignatureScheme ECDSA_SHA1 = new SignatureScheme(
			HashAlgorithm2.SHA1, HashAlgorithm.ECDSA);
	public static final SignatureScheme ECDSA_SHA224 = new SignatureScheme(
			HashAlgorithm2.SHA224, HashAlgorithm.ECDSA);
	public static final SignatureScheme ECDSA_SHA256 = new SignatureScheme(
			HashAlgorithm2.SHA256, HashAlgorithm.ECDSA);
	public static final SignatureScheme ECDSA_SHA384 = new SignatureScheme(
			HashAlgorithm2.SHA384, HashAlgorithm.ECDSA);
	public static final SignatureScheme ECDSA_SHA512 = new SignatureScheme(
			HashAlgorithm2.SHA512, HashAlgorithm.ECDSA);

	public static final SignatureScheme[] PREFERRED_SCHEMES = new SignatureScheme[] {
			ECDSA_SHA1, RSA_SHA1, DSA_SHA1 };

	/**
	 * Read once at class load; isDisabled compares upper-cased names against it, so only
	 * upper-case entries can match.
	 */
	private static final List disabledNames = SslSecurityProperties
			.getDisabledAlgorithms();

	/**
	 * Same as ORDER_DEFAULT with RSA_MD5 added last; getSupported uses it when
	 * isRsaMd5SignatureEnabled returns true.
	 */
	private static final SignatureScheme[] ORDER_STRICT = new SignatureScheme[] {
			ECDSA_SHA512, ECDSA_SHA384, ECDSA_SHA256, ECDSA_SHA224, RSA_SHA512,
			RSA_SHA384, RSA_SHA256, RSA_SHA224, ECDSA_SHA1, RSA_SHA1,
			DSA_SHA256, DSA_SHA1, RSA_MD5 };

	private static final SignatureScheme[] ORDER_DEFAULT = new SignatureScheme[] {
			ECDSA_SHA512, ECDSA_SHA384, ECDSA_SHA256, ECDSA_SHA224, RSA_SHA512,
			RSA_SHA384, RSA_SHA256, RSA_SHA224, ECDSA_SHA1, RSA_SHA1,
			DSA_SHA256, DSA_SHA1 };

	private HashAlgorithm2 signature;

	private HashAlgorithm hash;

	private SignatureScheme(HashAlgorithm2 signature, HashAlgorithm hash) {
		this.signature = signature;
		this.hash = hash;
		// Key is the signature id in the high byte plus the hash code, e.g. id 4 and code 1 give
		// 1025; a later scheme with the same key replaces the earlier one.
		int sigCode = this.signature.getId() << 8;
		int hashCode = this.hash.getCode();
		int key = sigCode + hashCode;
		ALGORITHMS_BY_CODE.put(new Integer(key), this);
	}

	/**
	 * Uses the same signed-byte arithmetic as the constructor, so codes from getSignatureCode and
	 * getHashCode give the same key; an unregistered pair returns null.
	 */
	public static SignatureScheme fromCodes(byte sigCode, byte hashCode) {
		int sigHashCode = (sigCode << 8) + hashCode;
		return (SignatureScheme) ALGORITHMS_BY_CODE.get(new Integer(
				sigHashCode));
	}

	/**
	 * A scheme is disabled if either its hash name or its signature name is listed.
	 */
	private static boolean isDisabled(SignatureScheme s) {
		if (s.getHashName() != null
				&& disabledNames.contains(s.getHashName().toUpperCase()))
			return true;
		if (s.getSignatureName() != null
				&& disabledNames.contains(s.getSignatureName().toUpperCase()))
			return true;

		return false;
	}

	/**
	 * Two bytes per scheme, signature code then hash code, the layout parse reads back; three
	 * schemes give six bytes.
	 */
	public static byte[] toBytes(SignatureScheme[] schemes) {
		byte[] ret = new byte[schemes.length * 2];
		int off = 0;

		for (int i = 0; i < schemes.length; i++) {
			ret[(off++)] = schemes[i].getSignatureCode();
			ret[(off++)] = schemes[i].getHashCode();
		}

		return ret;
	}

	/**
	 * Keeps the chosen order and returns a new array on each call.
	 */
	public static SignatureScheme[] getSupported() {
		SignatureScheme[] order = SslSecurityProperties
				.isRsaMd5SignatureEnabled() ? ORDER_STRICT : ORDER_DEFAULT;

		List ret = new ArrayList();

		for (int i = 0; i < order.length; i++) {
			if (!isDisabled(order[i])) {
				ret.add(order[i]);
			}
		}

		return (SignatureScheme[]) ret
				.toArray(new SignatureScheme[ret.size()]);
	}

	public static SignatureScheme[] parse(byte[] extData) {
		if (extData == null)
			return null;
		return parse(extData, 0, extData.length);
	}

	public static SignatureScheme[] parse(byte[] extData, int off, int len) {
		if (extData == null) {
			return null;
		}
		List ret = new ArrayList();
		// each entry is a pair of code bytes; unknown and repeated pairs are skipped
		for (int i = off; i + 1 < len + off; i += 2) {
			SignatureScheme s = fromCodes(extData[i], extData[i + 1]);
			if ((s != null) && (!ret.contains(s))) {
				ret.add(s);
			}
		}
		// Returns an empty array, not null, when no pair is recognized.
		return (SignatureScheme[]) ret.toArray(new SignatureScheme[0]);
	}

	/**
	 * The first matching pattern wins and null means no match; a null name throws
	 * NullPointerException from Pattern.matcher. Example: SHA-256/ECDSA fails every earlier
	 * pattern and returns ECDSA_SHA256.
	 */
	public static SignatureScheme fromAlgorithmName(String algName) {
		if (sha1Rsa.matcher(algName).matches())
			return RSA_SHA1;
		if (sha256Dsa.matcher(algName).matches())
			return DSA_SHA256;
		if (sha1Dsa.matcher(algName).matches())
			return DSA_SHA1;
		if (sha1Ecdsa.matcher(algName).matches())
			return ECDSA_SHA1;
		if (md5Rsa.matcher(algName).matches())
			return RSA_MD5;
		if (sha224Rsa.matcher(algName).matches())
			return RSA_SHA224;
		if (sha256Rsa.matcher(algName).matches())
			return RSA_SHA256;
		if (sha384Rsa.matcher(algName).matches())
			return RSA_SHA384;
		if (sha512Rsa.matcher(algName).matches())
			return RSA_SHA512;
		if (sha224Ecdsa.matcher(algName).matches())
			return ECDSA_SHA224;
		if (sha256Ecdsa.matcher(algName).matches())
			return ECDSA_SHA256;
		if (sha384Ecdsa.matcher(algName).matches())
			return ECDSA_SHA384;
		if (sha512Ecdsa.matcher(algName).matches()) {
			return ECDSA_SHA512;
		}
		return null;
	}

	/**
	 * ECDSA expects key type EC, while RSA and DSA expect their own names; the comparison is exact
	 * and any other hash name gives false.
	 */
	public boolean matchesKeyType(String keyType) {
		String expectedType;
		if ((this.hash.getName().equals("RSA"))
				|| (this.hash.getName().equals("DSA")))
			expectedType = this.hash.getName();
		else if (this.hash.getName().equals("ECDSA"))
			expectedType = "EC";
		else
			return false;
		return keyType.equals(expectedType);
	}

	public byte getSignatureCode() {
		return this.signature.getId();
	}
	
	public HashAlgorithm getHash(){
		return this.hash;
		
	}

	public byte getHashCode() {
		return this.hash.getCode();
	}

	public String getSignatureName() {
		return this.signature.getName();
	}

	/**
	 * Two schemes are equal when their toString texts match; hashCode uses the same text, so the
	 * two stay consistent.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof SignatureScheme))
			return false;
		return toString().equals(o.toString());
	}

	public String getHashName() {
		return this.hash.getName();
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public String toString() {
		return this.signature.getName() + "with" + this.hash.getName();
	}
}
