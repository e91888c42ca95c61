/*
 * Stand-in for the Cert-J certificate exception (outside toolkit, not available).
 */
package com.rsa.certj.cert;

public class CertificateException extends RuntimeException {
    public CertificateException(String message) {
        super(message);
    }

    public CertificateException(Throwable cause) {
        super(cause);
    }
}
