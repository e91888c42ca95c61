package com.rsa.sslj.handshake;

import java.nio.charset.Charset;

/**
 * Value of a character string, NULL or GeneralizedTime type: its text in the type's charset.
 */
final class StringValue extends ByteContentValue {
    private final String value;

    StringValue(StringTypes type, String value) {
        super(type, value.getBytes(type.charset));
        this.value = value;
    }

    StringValue(TaggedType type, Charset charset, byte[] content) {
        super(type, content);
        this.value = new String(content, charset);
    }

    @Override
    Asn1Value withType(TaggedType type) {
        return new StringValue(type, type instanceof StringTypes ? ((StringTypes) type).charset : StringTypes.ASCII, content);
    }

    @Override
    public String toString() {
        return value;
    }
}
