package com.rsa.sslj.handshake;

/**
 * Name of the schema module that holds the session encoding (SessionDerCodec).
 */
final class SessionSchema {
    static final String MODULE = "SSLSession";

    private SessionSchema() {
    }
}
