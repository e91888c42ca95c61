/*
 * Holds INTEGER and ENUMERATED values as two's-complement content bytes. Each accessor rebuilds a
 * BigInteger from those bytes.
 */
package com.rsa.sslj.handshake;

import java.math.BigInteger;

/**
 * Value of an INTEGER or ENUMERATED: two's complement content bytes.
 */
public final class DerInteger extends ByteContentValue {
    DerInteger(TaggedType type, BigInteger value) {
        // toByteArray gives the minimal two's-complement form. For example, 128 becomes 0x00 0x80
        // and -1 becomes 0xFF.
        super(type, value.toByteArray());
    }

    DerInteger(TaggedType type, byte[] content) {
        super(type, content);
    }

    public BigInteger bigIntegerValue() {
        return new BigInteger(content);
    }

    public int intValue() {
        // Only the low 32 bits are kept when the value does not fit an int.
        return bigIntegerValue().intValue();
    }

    public long longValue() {
        // Only the low 64 bits are kept when the value does not fit a long.
        return bigIntegerValue().longValue();
    }

    @Override
    Asn1Value withType(TaggedType type) {
        return new DerInteger(type, content);
    }

    @Override
    public String toString() {
        return bigIntegerValue().toString();
    }
}
