/*
 * Builds BIT STRING values from four input forms: raw content, unused-bits count plus bytes, a
 * boolean per bit, or a BigInteger. Every constructor ends in content whose first byte holds the
 * unused-bits count, which getBits and getUnusedBits read back.
 */
package com.rsa.sslj.handshake;

import java.math.BigInteger;

/**
 * Value of a BIT STRING: the content is the unused-bits count followed by the bits, first bit in
 * the high bit of the first byte.
 */
public final class BitStringValue extends ByteContentValue {
    BitStringValue(BitStringType type, byte[] content) {
        super(type, content);
    }

    BitStringValue(BitStringType type, int unusedBits, byte[] bits) {
        this(type, withUnusedBits(unusedBits, bits));
    }

    BitStringValue(BitStringType type, boolean[] bits) {
        // The booleans are packed first, then passed through BitStringType.normalize together with
        // whether the type has named bits.
        this(type, BitStringType.normalize(pack(bits), type.isNamedBits()));
    }

    BitStringValue(BitStringType type, BigInteger bits) {
        // The BigInteger's magnitude bytes are used with an unused-bits count of 0, so its bit
        // length is a whole number of bytes.
        this(type, 0, unsigned(bits));
    }

    private static byte[] withUnusedBits(int unusedBits, byte[] bits) {
        byte[] content = new byte[bits.length + 1];
        content[0] = (byte) unusedBits;
        System.arraycopy(bits, 0, content, 1, bits.length);
        return content;
    }

    private static byte[] pack(boolean[] bits) {
        byte[] content = new byte[1 + (bits.length + 7) / 8];
        // The byte count rounds up, and the count of padding bits in the last byte goes first. For
        // example, 10 bits give 1 + 17/8 = 3 bytes and (8 - 2) % 8 = 6 unused bits. An empty array
        // gives the single byte 0.
        content[0] = (byte) ((8 - bits.length % 8) % 8);
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                // Bit i sits in content byte 1 + i/8, counted from the high bit. For example, bit
                // 9 sets 0x40 in content[2].
                content[1 + i / 8] |= (byte) (0x80 >>> (i % 8));
            }
        }
        return content;
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // toByteArray adds a leading zero byte when the top bit of a positive value is set, for
        // example 0x00 0x80 for 128. Only that sign byte is dropped.
        if (bytes.length > 1 && bytes[0] == 0) {
            return ByteUtils.copyOfRange(bytes, 1, bytes.length - 1);
        }
        return bytes;
    }

    /** The bits without the unused-bits count. */
    public byte[] getBits() {
        return ByteUtils.copyOfRange(content, 1, content.length - 1);
    }

    public int getUnusedBits() {
        // The count comes from the first content byte as a signed Java byte.
        return content[0];
    }

    @Override
    Asn1Value withType(TaggedType type) {
        return new BitStringValue((BitStringType) type, content);
    }

    @Override
    public String toString() {
        return ByteUtils.toHexAbbreviated(content);
    }
}
