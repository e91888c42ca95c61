package com.rsa.sslj.handshake;

/**
 * Universal type ENUMERATED (tag 10): encoded like INTEGER.
 */
final class EnumeratedType {
    static final DerVersionTag INSTANCE = new DerVersionTag(-1, 10, 10, null);

    private EnumeratedType() {
    }
}
