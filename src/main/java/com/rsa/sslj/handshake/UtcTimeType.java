/*
 * Describes the UTCTime universal type (tag 23) and turns input into UtcTime values. A String or
 * Date comes in through coerce, and raw content bytes through fromPrimitiveBytes. INSTANCE is the
 * untagged form. copyWith makes tagged variants that keep universal tag 23.
 */
package com.rsa.sslj.handshake;

import java.util.Date;

/**
 * Universal type UTCTime (tag 23).
 */
public final class UtcTimeType extends AbstractPrimitiveType {
    public static final UtcTimeType INSTANCE = new UtcTimeType(-1, 23, null);

    private UtcTimeType(int explicitTag, int implicitTag, String id) {
        super(explicitTag, implicitTag, 23, id);
    }

    @Override
    TaggedType copyWith(int explicitTag, int implicitTag, String id) {
        return new UtcTimeType(explicitTag, implicitTag, id);
    }

    @Override
    Asn1Value coerce(Object value) {
        if (value instanceof String) {
            return new UtcTime(this, (String) value);
        } else if (value instanceof Date) {
            return new UtcTime(this, (Date) value);
        }
        // Any other kind of object is left to the superclass's coerce.
        return super.coerce(value);
    }

    @Override
    Asn1Value fromPrimitiveBytes(byte[] content) {
        return new UtcTime(this, content);
    }

    @Override
    public String toString() {
        return super.toString() + "UTCTime";
    }
}
