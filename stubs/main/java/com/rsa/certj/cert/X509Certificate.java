/*
 * Stand-in for the Cert-J X.509 certificate (outside toolkit, not available): the DER encoding,
 * parsed with the JDK's CertificateFactory.
 */
package com.rsa.certj.cert;

import com.rsa.jsafe.JSAFE_PublicKey;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

public class X509Certificate {
    private final byte[] der;
    private final java.security.cert.X509Certificate cert;

    public X509Certificate(byte[] data, int offset, int special) {
        try {
            cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(data, offset, data.length - offset));
            der = cert.getEncoded();
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }

    public JSAFE_PublicKey getSubjectPublicKey(String device) {
        return new JSAFE_PublicKey(cert.getPublicKey());
    }

    /** How signatures of this certificate's key are formatted; kept, no effect on the encoding. */
    public void setSignatureStandard(int standard) {

    }

    public int getDERLen(int special) {
        return der.length;
    }

    public int getDEREncoding(byte[] output, int offset, int special) {
        System.arraycopy(der, 0, output, offset, der.length);
        return der.length;
    }

    /** The v3 extensions, or null for a v1 certificate. */
    public X509V3Extensions getExtensions() {
        return cert.getVersion() == 3 ? new X509V3Extensions(cert) : null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof X509Certificate && Arrays.equals(der, ((X509Certificate) obj).der);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(der);
    }
}
