// Stand-in for the crypto toolkit's PKCS11SessionParameterSpec (the toolkit is not on any
// registry): asks a cipher to run in a PKCS #11 session. No PKCS #11 device exists here.
package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

public class PKCS11SessionParameterSpec implements AlgorithmParameterSpec {
}
