package com.rsa.sslj.handshake;

import java.io.ByteArrayOutputStream;

/**
 * Gathers the content segments of a constructed BER string. With unusedBitsLeading (BIT STRING)
 * the content starts with the unused-bits count of the last segment.
 */
final class ContentBuffer {
    private final boolean unusedBitsLeading;
    private final ByteArrayOutputStream data;
    private int unusedBits;

    ContentBuffer(boolean unusedBitsLeading) {
        this(unusedBitsLeading, 64);
    }

    ContentBuffer(boolean unusedBitsLeading, int sizeHint) {
        this.unusedBitsLeading = unusedBitsLeading;
        this.data = new ByteArrayOutputStream(Math.max(sizeHint, 16));
    }

    void setUnusedBits(int unusedBits) {
        this.unusedBits = unusedBits;
    }

    void write(byte[] bytes, int offset, int length) {
        data.write(bytes, offset, length);
    }

    byte[] toByteArray() {
        byte[] bytes = data.toByteArray();
        if (!unusedBitsLeading) {
            return bytes;
        }
        byte[] content = new byte[bytes.length + 1];
        content[0] = (byte) unusedBits;
        System.arraycopy(bytes, 0, content, 1, bytes.length);
        return content;
    }
}
