/*
 * Stand-in for the ASN.1 decoding exception of the outside toolkit (not available).
 */
package com.rsa.asn1;

public class ASN_Exception extends Exception {
    public ASN_Exception(String message) {
        super(message);
    }
}
