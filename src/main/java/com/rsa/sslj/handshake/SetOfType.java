package com.rsa.sslj.handshake;

/**
 * Universal type SET OF (tag 17) one element type.
 */
final class SetOfType extends SequenceOfType {
    SetOfType(TaggedType elementType) {
        super(-1, 17, 17, null, elementType);
    }
}
