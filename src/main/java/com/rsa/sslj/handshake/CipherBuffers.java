/*
 * Static helpers that move bytes between single ByteBuffers and regions of ByteBuffer arrays, each
 * region given by offset and length, and push those bytes through a Cipher or TlsMac. The cipher
 * and MAC helpers work on backing arrays directly, adding arrayOffset to position, so they rely on
 * buffers for which allHaveArray holds. The cipher helpers advance positions to match what was
 * consumed or produced, while writeGathered leaves positions alone.
 */
package com.rsa.sslj.handshake;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/** Helpers applying ciphers and MACs to regions of ByteBuffer arrays. */
final class CipherBuffers {

    /**
     * Fails with BufferOverflowException before moving any byte if the region cannot hold all of
     * src. src's limit is cut to each destination's free space so put never overflows, then
     * restored. For example, 10 bytes into destinations with 4 and 8 free go as 4, then 6. Returns
     * the byte count, which is all of src.
     */
    static int putScattered(ByteBuffer src, ByteBuffer[] dsts, int offset,
            int length) {
        final int toRead = src.remaining();
        final long maxLen = totalRemaining(dsts, offset, length);
        if (maxLen < toRead) {
            throw new BufferOverflowException();
        }

        final int srcLimit = src.limit();
        while (src.hasRemaining()) {
            final ByteBuffer dst = dsts[offset++];
            if (!dst.hasRemaining()) {
                continue;
            }
            if (src.remaining() > dst.remaining()) {
                final int position = src.position();
                src.limit(position + dst.remaining());
            }
            dst.put(src);
            src.limit(srcLimit);
        }
        return toRead;
    }

    /**
     * Copies each source whole and in order, advancing the sources and dst, and returns the bytes
     * added. dst.put throws if dst runs out of room.
     */
    static int getGathered(ByteBuffer[] srcs, int offset, int length,
            ByteBuffer dst) {
        final int position = dst.position();
        for (int i = length; i > 0; i--) {
            dst.put(srcs[offset++]);
        }
        return dst.position() - position;
    }

    /**
     * Passes each buffer's remaining bytes to the MAC straight from its backing array. Empty
     * buffers are skipped, and positions stay unchanged.
     */
    static void writeGathered(TlsMac mac, ByteBuffer[] bufs, int offset,
            int length) {
        while (length-- > 0) {
            final ByteBuffer buf = bufs[offset++];
            if (buf.hasRemaining()) {
                final byte[] array = buf.array();
                final int bufoff = buf.arrayOffset();
                mac.update(array, buf.position() + bufoff, buf.remaining());
            }
        }
    }

    /**
     * Calls doFinal with no new input, writing the cipher's held-back output at the buffer's
     * position, which then advances by the length produced.
     */
    static void doFinalInPlace(Cipher cipher, ByteBuffer buffer)
            throws BadPaddingException, IllegalBlockSizeException,
            ShortBufferException {
        final byte[] array = buffer.array();
        final int bufoff = buffer.arrayOffset();
        final int len = cipher.doFinal(array, buffer.position() + bufoff);
        buffer.position(buffer.position() + len);
    }

    /** Feeds the remaining bytes of buffer through cipher.update into dstBuffer and
     *  marks them consumed. */
    static void updateInto(Cipher cipher, ByteBuffer buffer, ByteBuffer dstBuffer)
            throws ShortBufferException {
        if (buffer.hasRemaining()) {
            final byte[] array = buffer.array();
            final int bufoff = buffer.arrayOffset();
            final int position = buffer.position() + bufoff;
            final int remaining = buffer.remaining();
            updateBytes(cipher, array, position, remaining, dstBuffer);
            // All remaining input counts as consumed, even when the cipher holds part of it back
            // and writes fewer bytes.
            buffer.position(buffer.limit());
        }
    }

    static void updateBytes(Cipher cipher, byte[] srcBytes, int offset,
            int length, ByteBuffer dstBuffer) throws ShortBufferException {
        // Zero length skips the call. outLen may differ from length when the cipher buffers
        // partial blocks.
        if (length > 0) {
            final byte[] dstArray = dstBuffer.array();
            final int dstOff = dstBuffer.arrayOffset();
            final int dstIndex = dstBuffer.position() + dstOff;
            final int outLen = cipher.update(srcBytes, offset, length, dstArray, dstIndex);
            dstBuffer.position(dstBuffer.position() + outLen);
        }
    }

    static void updateGathered(Cipher cipher, ByteBuffer[] bufs, int offset,
            int length, ByteBuffer dstBuffer) throws ShortBufferException {
        while (length-- > 0) {
            updateInto(cipher, bufs[offset++], dstBuffer);
        }
    }

    static boolean anyRemaining(ByteBuffer[] bufs, int offset, int length) {
        for (int i = 0; i < length; i++) {
            if (bufs[offset + i].hasRemaining()) {
                return true;
            }
        }
        return false;
    }

    /** Returns the number of remaining bytes in a region of an array of Buffers. */
    static long totalRemaining(ByteBuffer[] bufs, int offset, int length) {
        long remaining = 0;
        for (int i = 0; i < length; i++) {
            remaining += bufs[offset + i].remaining();
        }
        return remaining;
    }

    /**
     * Consumes all of src and appends the final output at dst's position. A ShortBufferException
     * from too little room in dst leaves both positions unchanged.
     */
    static void doFinalInto(Cipher cipher, ByteBuffer srcBytes, ByteBuffer dstBytes)
            throws BadPaddingException, IllegalBlockSizeException,
            ShortBufferException {
        final byte[] srcArray = srcBytes.array();
        final int srcOffset = srcBytes.arrayOffset() + srcBytes.position();
        final int srcLength = srcBytes.remaining();
        final byte[] dstArray = dstBytes.array();
        final int dstOffset = dstBytes.arrayOffset() + dstBytes.position();
        final int outLength = cipher.doFinal(srcArray, srcOffset, srcLength, dstArray, dstOffset);
        dstBytes.position(dstBytes.position() + outLength);
        srcBytes.position(srcBytes.limit());
    }

    /** Returns whether every buffer in the region has an accessible backing array. */
    static boolean allHaveArray(ByteBuffer[] bufs, int offset, int length) {
        for (int i = 0; i < length; i++) {
            if (!bufs[offset + i].hasArray()) {
                return false;
            }
        }
        return true;
    }
}
