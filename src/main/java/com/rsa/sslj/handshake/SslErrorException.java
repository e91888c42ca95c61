/*
 * Runtime SSL error that carries an integer error code alongside its message and optional cause.
 */
package com.rsa.sslj.handshake;

public class SslErrorException extends SslRuntimeException {
    private int errorCode;

    public SslErrorException(final int n) {
        // Takes the message text for the code from ErrorMessages.
        this(ErrorMessages.getMessage(n), n);
    }

    public SslErrorException(final String s, final int errorCode) {
        super(s);
        this.errorCode = errorCode;
    }

    public SslErrorException(final String s, final Throwable t, final int errorCode) {
        super(s, t);
        this.errorCode = errorCode;
    }

    public SslErrorException(final Throwable t, final int errorCode) {
        super(t);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
