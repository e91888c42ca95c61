package com.rsa.sslj.handshake;

/**
 * Universal type SET (tag 17) of named components, read and written in the order given.
 */
final class SetType extends SequenceType {
    SetType(Component[] components) {
        super(-1, 17, 17, null, components);
    }
}
