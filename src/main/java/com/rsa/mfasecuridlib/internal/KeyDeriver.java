/*
 * Derives key bytes from a string by chaining CBC-MAC over its upper-cased bytes in the default
 * charset. The first MAC covers those bytes, the second covers them followed by the first MAC, and
 * the third covers them followed by the second and is returned. All five intermediate arrays are
 * passed to destroyBytes.
 */
package com.rsa.mfasecuridlib.internal;

public class KeyDeriver implements ByteSource {

	@Override
	public byte[] readBytes(String s) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(s.toUpperCase());

		CbcMacCalculator calc = new CbcMacCalculator();

		byte[] original = buffer.toString().getBytes();
		byte[] bi1 = calc.calculateMac(original);

		byte[] bi2 = new byte[bi1.length + original.length];
		System.arraycopy(original, 0, bi2, 0, original.length);
		System.arraycopy(bi1, 0, bi2, original.length, bi1.length);
		byte[] bi3 = calc.calculateMac(bi2);

		byte[] bi4 = new byte[bi3.length + original.length];
		System.arraycopy(original, 0, bi4, 0, original.length);
		System.arraycopy(bi3, 0, bi4, original.length, bi3.length);
		byte[] cbc = calc.calculateMac(bi4);

		SecureKeyHolder.destroyBytes(original);
		SecureKeyHolder.destroyBytes(bi1);
		SecureKeyHolder.destroyBytes(bi2);
		SecureKeyHolder.destroyBytes(bi3);
		SecureKeyHolder.destroyBytes(bi4);

		return cbc;
	}

}
