/*
 * Stand-in for the Cert-J v3 extension set (outside toolkit, not available): the extensions of a
 * JDK certificate, by Cert-J extension type number.
 */
package com.rsa.certj.cert;

import com.rsa.certj.cert.extensions.BasicConstraints;

public class X509V3Extensions {
    /** Cert-J's type number of basicConstraints (OID 2.5.29.19). */
    private static final int BASIC_CONSTRAINTS = 19;

    private final java.security.cert.X509Certificate cert;

    X509V3Extensions(java.security.cert.X509Certificate cert) {
        this.cert = cert;
    }

    /** The extension of that type (2.5.29.type), or null when the certificate has none. */
    public Object getExtensionByType(int type) {
        String oid = "2.5.29." + type;
        if (cert.getExtensionValue(oid) == null) {
            return null;
        }
        if (type == BASIC_CONSTRAINTS) {
            return new BasicConstraints(cert.getCriticalExtensionOIDs() != null && cert.getCriticalExtensionOIDs().contains(oid),
                    cert.getBasicConstraints());
        }
        return null;
    }
}
