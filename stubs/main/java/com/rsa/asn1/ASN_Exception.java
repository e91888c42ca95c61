// Stand-in for the crypto toolkit's ASN_Exception (the toolkit is not on any registry): BER data
// that cannot be read.
package com.rsa.asn1;

public class ASN_Exception extends Exception {

    public ASN_Exception(String message) {
        super(message);
    }
}
