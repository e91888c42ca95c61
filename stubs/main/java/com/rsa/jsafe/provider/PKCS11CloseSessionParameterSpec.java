// Stand-in for the crypto toolkit's PKCS11CloseSessionParameterSpec (the toolkit is not on any
// registry): closes the cipher's PKCS #11 session, then opens the one the spec names.
package com.rsa.jsafe.provider;

public class PKCS11CloseSessionParameterSpec extends PKCS11SessionParameterSpec {
}
