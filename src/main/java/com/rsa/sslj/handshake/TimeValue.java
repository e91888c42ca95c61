package com.rsa.sslj.handshake;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Value of a time type: its text, kept as ASCII content bytes.
 */
abstract class TimeValue extends ByteContentValue {
    final String value;

    TimeValue(TaggedType type, String value) {
        super(type, value.getBytes(StandardCharsets.US_ASCII));
        this.value = value;
    }

    TimeValue(TaggedType type, byte[] bytes) {
        super(type, bytes);
        this.value = new String(bytes, StandardCharsets.US_ASCII);
    }

    public abstract Date getDate();

    @Override
    public String toString() {
        return value;
    }
}
