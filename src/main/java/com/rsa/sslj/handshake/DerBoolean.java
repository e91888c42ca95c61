package com.rsa.sslj.handshake;

/**
 * Value of a BOOLEAN: any non-zero content byte is true.
 */
public final class DerBoolean extends ByteContentValue {
    DerBoolean(TaggedType type, byte[] content) {
        super(type, content);
    }

    public boolean booleanValue() {
        return content[0] != 0;
    }

    @Override
    Asn1Value withType(TaggedType type) {
        return new DerBoolean(type, content);
    }

    @Override
    public String toString() {
        return String.valueOf(booleanValue());
    }
}
