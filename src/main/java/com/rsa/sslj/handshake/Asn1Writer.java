package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

/**
 * Provides the functionality for writing ASN.1 to a stream.
 */
public interface Asn1Writer
{
    /**
     * Writes a tag and a length (not the contents, which must be written separately).
     * -1 means indefinite length.
     */
    void writeInteger(int tag, long length);

    /**
     * Writes a tagged element with the contents of the buffer.
     */
    void writeBuffer(int tag, ByteBuffer buffer);

    /**
     * Writes a tagged element with the given range of bytes.
     */
    void writeBytes(int tag, byte[] data, int offset, int length);

    /**
     * Writes a raw array of bytes to the stream. Not necessarily mapping to a type.
     */
    void writeRaw(byte[] data, int offset, int length);

    /**
     * Ends the element started by {@link #writeInteger(int, long)}.
     */
    void endConstructed2();
}
