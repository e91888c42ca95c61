package com.rsa.sslj.handshake;

/**
 * Raised when a value or an encoding does not fit its ASN.1 type.
 */
public class Asn1Exception extends TlsRuntimeException {
    public Asn1Exception(String message) {
        super(message);
    }
}
