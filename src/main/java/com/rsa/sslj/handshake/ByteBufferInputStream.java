/*
 * Lets stream-based code read straight from a ByteBuffer. Each read consumes bytes from the
 * buffer.
 */
package com.rsa.sslj.handshake;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a ByteBuffer, moving its position.
 */
final class ByteBufferInputStream extends InputStream {
    private final ByteBuffer buffer;

    ByteBufferInputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() {
        // The mask gives 0..255, so a 0xFF byte is not mistaken for the -1 end-of-stream value.
        return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
    }

    @Override
    public int read(byte[] data, int off, int len) {
        // Asking for zero bytes returns 0 even when the buffer is empty, as the InputStream
        // contract requires.
        if (len == 0) {
            return 0;
        }
        if (!buffer.hasRemaining()) {
            return -1;
        }
        // A read returns at most what remains, so a short count does not mean end of stream.
        int n = Math.min(len, buffer.remaining());
        buffer.get(data, off, n);
        return n;
    }

    @Override
    public int available() {
        return buffer.remaining();
    }
}
