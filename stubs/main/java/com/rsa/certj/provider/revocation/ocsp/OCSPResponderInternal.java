/*
 * Stand-in for the Cert-J OCSP responder description (outside toolkit, not available). No Cert-J
 * OCSP provider exists here, so none is ever made; the members are those the legacy SSL-J layer
 * reads.
 */
package com.rsa.certj.provider.revocation.ocsp;

import com.rsa.certj.DatabaseService;
import com.rsa.certj.cert.X509Certificate;

public abstract class OCSPResponderInternal {
    /** How requests to the responder are signed. */
    public abstract static class RequestControl {
        public abstract X509Certificate getSignerCert();

        public abstract String getDigestAlgorithm();

        public abstract String getSignatureAlgorithm();
    }

    public abstract RequestControl getRequestControl();

    public abstract DatabaseService getDatabase();

    public abstract String[] getProxyList();

    public abstract String[] getDestList();

    public abstract int getTimeTolerance();

    public abstract X509Certificate getResponderCert();

    public abstract X509Certificate[] getResponderCACerts();

    public abstract int getFlags();

    public abstract int getProfile();
}
