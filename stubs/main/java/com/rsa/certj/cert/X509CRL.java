/*
 * Stand-in for the Cert-J X.509 CRL (outside toolkit, not available): its DER encoding.
 */
package com.rsa.certj.cert;

public class X509CRL {
    private final byte[] der;

    public X509CRL(byte[] data, int offset, int special) {
        der = java.util.Arrays.copyOfRange(data, offset, data.length);
    }

    public int getDERLen(int special) {
        return der.length;
    }

    public int getDEREncoding(byte[] output, int offset, int special) {
        System.arraycopy(der, 0, output, offset, der.length);
        return der.length;
    }
}
