/*
 * Gives INTEGER its Java mapping and, through the universal tag it keeps, also serves ENUMERATED.
 * coerce accepts Integer, Long and BigInteger. fromPrimitiveBytes wraps decoded content, and
 * copyWith keeps the universal tag across retagging.
 */
package com.rsa.sslj.handshake;

import java.math.BigInteger;

/**
 * Universal type INTEGER (tag 2); ENUMERATED (tag 10) shares it under EnumeratedType.
 */
public class DerVersionTag extends AbstractPrimitiveType {
    public static final DerVersionTag INSTANCE = new DerVersionTag(-1, 2, 2, null);

    /**
     * copyWith and toString read this field, so a retagged ENUMERATED stays ENUMERATED.
     */
    private final int universal;

    DerVersionTag(int explicitTag, int implicitTag, int universalTag, String id) {
        super(explicitTag, implicitTag, universalTag, id);
        this.universal = universalTag;
    }

    @Override
    TaggedType copyWith(int explicitTag, int implicitTag, String id) {
        return new DerVersionTag(explicitTag, implicitTag, universal, id);
    }

    @Override
    Asn1Value coerce(Object value) {
        if (value instanceof Integer || value instanceof Long) {
            // Integer and Long are both widened through longValue, so both give the same content
            // for the same number.
            return new DerInteger(this, BigInteger.valueOf(((Number) value).longValue()));
        } else if (value instanceof BigInteger) {
            return new DerInteger(this, (BigInteger) value);
        }
        return super.coerce(value);
    }

    @Override
    Asn1Value fromPrimitiveBytes(byte[] content) {
        // Empty content has no two's-complement value, and new BigInteger would throw on it.
        if (content.length == 0) {
            throw new Asn1Exception("INTEGER has empty content.");
        }
        return new DerInteger(this, content);
    }

    @Override
    public String toString() {
        return super.toString() + (universal == 10 ? "ENUMERATED" : "INTEGER");
    }
}
