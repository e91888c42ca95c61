/*
 * Unchecked base exception for SSL failures, with the four standard RuntimeException constructor
 * forms.
 */
package com.rsa.sslj.handshake;

public class SslRuntimeException extends RuntimeException {
    public SslRuntimeException() {
    }

    public SslRuntimeException(final String s) {
        super(s);
    }

    public SslRuntimeException(final String s, final Throwable t) {
        super(s, t);
    }

    public SslRuntimeException(final Throwable t) {
        super(t);
    }
}
