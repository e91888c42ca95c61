/*
 * Stand-in for the JCP OCSP responder settings (outside toolkit, not available): where and how
 * one responder is asked.
 */
package com.rsa.jcp;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public class OCSPResponderConfig {
    private String digestAlgorithm;
    private PrivateKey requestSigningKey;
    private String signatureAlgorithm;
    private List<X509Certificate> requestSignerCerts;
    private String proxy;
    private String responderURL;
    private int timeTolerance;
    private X509Certificate trustedResponderCert;
    private boolean useNonce = true;

    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public void setSignOCSPRequest(PrivateKey key, String signatureAlgorithm, List<X509Certificate> certs) {
        this.requestSigningKey = key;
        this.signatureAlgorithm = signatureAlgorithm;
        this.requestSignerCerts = certs;
    }

    public void setOCSPResponderProxy(String proxy) {
        this.proxy = proxy;
    }

    public void setResponderURL(String responderURL) {
        this.responderURL = responderURL;
    }

    public void setTimeTolerance(int timeTolerance) {
        this.timeTolerance = timeTolerance;
    }

    public void setTrustedResponderCert(X509Certificate cert) {
        this.trustedResponderCert = cert;
    }

    public void setUseNonce(boolean useNonce) {
        this.useNonce = useNonce;
    }
}
