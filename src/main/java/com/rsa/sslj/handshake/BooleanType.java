/*
 * Gives the BOOLEAN type its Java mapping. coerce turns a Boolean into a one-byte DerBoolean,
 * fromPrimitiveBytes checks decoded content, and copyWith makes retagged or named copies that keep
 * these rules.
 */
package com.rsa.sslj.handshake;

/**
 * Universal type BOOLEAN (tag 1).
 */
final class BooleanType extends AbstractPrimitiveType {
    static final BooleanType INSTANCE = new BooleanType(-1, 1, null);

    private BooleanType(int explicitTag, int implicitTag, String id) {
        super(explicitTag, implicitTag, 1, id);
    }

    @Override
    TaggedType copyWith(int explicitTag, int implicitTag, String id) {
        return new BooleanType(explicitTag, implicitTag, id);
    }

    @Override
    Asn1Value coerce(Object value) {
        if (value instanceof Boolean) {
            // true is stored as 0xFF and false as 0x00. Any other input falls through to the
            // superclass rules.
            return new DerBoolean(this, new byte[] { ((Boolean) value).booleanValue() ? (byte) 0xFF : 0 });
        }
        return super.coerce(value);
    }

    @Override
    Asn1Value fromPrimitiveBytes(byte[] content) {
        // A content length of 0 or of two or more bytes is rejected, so booleanValue can always
        // read content[0].
        if (content.length != 1) {
            throw new Asn1Exception("BOOLEAN content must be one byte.");
        }
        return new DerBoolean(this, content);
    }

    @Override
    public String toString() {
        return super.toString() + "BOOLEAN";
    }
}
