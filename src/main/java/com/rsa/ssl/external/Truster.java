package com.rsa.ssl.external;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.CipherSuite;
import com.rsa.ssl.SSLParams;

/**
 * Callback interface for the peer certificate validation in the SSL/TLS protocol.
 */
public interface Truster {
    /**
     * Implementations receive the peer chain as an array together with the negotiated cipher
     * suite.
     */
    int verifyCertificate(SSLParams sslParams, X509Certificate[] x509Certificates, CipherSuite cipherSuite);
}
