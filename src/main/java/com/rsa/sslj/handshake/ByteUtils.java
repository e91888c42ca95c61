/*
 * Static byte helpers: a 256-entry table of bit-reversed bytes used by reverseInto, integer floor
 * log2, hex encoding and decoding, array and buffer copies, and reading a classpath resource into
 * a StringBuffer. The static initializer fills the table once, before any method can read it.
 */
package com.rsa.sslj.handshake;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

public final class ByteUtils {
    /**
     * Entry i holds i with its eight bits in reverse order; for example, index 0x06 (00000110)
     * holds 0x60 (01100000).
     */
    static final byte[] BIT_REVERSED = new byte[256];

    static {
        for (int i = 0; i < BIT_REVERSED.length; i++) {
            BIT_REVERSED[i] = reverseBits((byte) i);
        }
    }

    /**
     * Shifts the low bit of input into newValue eight times. The sign extension from >>= on a
     * negative byte only fills bits that the eight rounds never read.
     */
    private static byte reverseBits(byte input) {
        int newValue = 0;

        int i = 8;
        do {
            newValue <<= 1;
            newValue |= (input & 0x01);
            input >>= 1;
        } while (--i > 0);

        return (byte) newValue;
    }

    public static int floorLog2(int n) {
        if (n < 1)
            throw new IllegalArgumentException("Parameter n is not a positive integer. (n=" + n + ")");

        int result = 0;

        // Binary search over bit widths: h shrinks to the masks 0xFFFF, 0xFF, 0xF, 0x3 and 0x1,
        // and each time n exceeds the mask its high part is kept. For n = 1000: not above 0xFFFF;
        // above 0xFF (result 8, n becomes 3); not above 0xF or 0x3; above 0x1 (result 9). The
        // answer is 9.
        for (int i = 16, h = -1; i > 0; i >>>= 1) {
            h >>>= i;
            if (n > h) {
                result += i;
                n >>>= i;
            }
        }

        return result;
    }

    public static int floorLog2(long n) {
        if (n < 1)
            throw new IllegalArgumentException("Parameter n is not a positive integer. (n=" + n + ")");

        int result = 0;

        // Same search starting from a 32-bit mask, so positive longs up to Long.MAX_VALUE give
        // results up to 62.
        long h = -1L;
        for (int i = 32; i > 0; i >>>= 1) {
            h >>>= i;
            if (n > h) {
                result += i;
                n >>>= i;
            }
        }

        return result;
    }

    static final int BUFFER_SIZE = 4096;

    private ByteUtils() {
    }

    private static final int readChar(BufferedReader r) {
        try {
            return r.read();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * XORs each sign-extended byte times 31, so the result ignores byte order, and null hashes the
     * same as an empty array.
     */
    public static int hashBytes(byte[] bytes) {
        if (bytes == null)
            return 0;

        int result = 0;
        for (int i = 0; i < bytes.length; i++) {
            result = result ^ (bytes[i] * 31);
        }

        return result;
    }

    public static StringBuffer readDefaultResource(String name) {
        BufferedReader r = new BufferedReader(new InputStreamReader(ByteUtils.class.getResourceAsStream(name)));
        StringBuffer result = new StringBuffer();
        int ch;

        // Reading stops at end of stream or at the first NUL character, and the reader decodes
        // with the platform default charset.
        while ((ch = readChar(r)) > 0) {
            result.append((char) ch);
        }

        return result;
    }

    public static StringBuffer readResource(String name, Class cl) {
        // A null name falls back to the bundled ASN.1 definitions resource.
        if (name == null)
            return readDefaultResource("/com/rsa/asn1x/definitions.asn1");

        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(cl.getResourceAsStream(name)));
            StringBuffer result = new StringBuffer();
            int ch;

            while ((ch = r.read()) > 0) {
                result.append((char) ch);
            }

            return result;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void reverseInto(byte[] source, int srcPos, byte[] target, int tgtPos) {
        // Copies source from srcPos to its end into target in reverse byte order, with each byte's
        // bits reversed, which reverses the whole bit string. For source {0x01, 0x02} with srcPos
        // 0 and tgtPos 0: target[1] = 0x80 and target[0] = 0x40.
        int idx = tgtPos + source.length - srcPos;
        for (int i = srcPos; i < source.length; i++) {
            target[--idx] = BIT_REVERSED[source[i] & 0xFF];
        }
    }

    public static byte[] fromHex(String s) {
        // Reads two hex digits per byte; a trailing odd character is dropped.
        byte[] result = new byte[s.length() / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) ((Character.digit(s.charAt(i * 2), 16) << 4) | Character.digit(s.charAt(i * 2 + 1), 16));
        return result;
    }

    public static byte[] toArray(ByteBuffer buf) {
        byte[] bytes = new byte[buf.remaining()];
        // Consumes the buffer: its position advances to the limit.
        buf.get(bytes);
        return bytes;
    }

    /**
     * The third argument is a count, not an end index.
     */
    public static byte[] copyOfRange(byte[] value, int from, int length) {
        byte[] result = new byte[length];
        System.arraycopy(value, from, result, 0, length);
        return result;
    }

    public static long[] toLongArray(int[] input) {
        if (input == null)
            return null;

        long[] result = new long[input.length];
        for (int i = 0; i < result.length; i++)
            result[i] = (long) input[i];
        return result;
    }

    public static String toHex(byte[] bytes) {
        // Digits come out lowercase; for example, {0x0A, (byte) 0xFF} gives "0aff".
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            result[i * 2] = Character.forDigit((bytes[i] >>> 4) & 0x0F, 16);
            result[i * 2 + 1] = Character.forDigit(bytes[i] & 0x0F, 16);
        }
        return new String(result);
    }

    public static String toHexAbbreviated(byte[] bytes) {
        int count = Math.min(50, bytes.length);

        // Shows at most 50 bytes as 'hex'H and adds "..." before the closing quote when truncated.
        // Two bytes {0xAB, 0x01} give "'ab01'H" (length 7); 60 bytes give 103 + 3 = 106 chars.
        int length = (count * 2) + 3;
        if (count < bytes.length)
            length += 3;

        char[] result = new char[length];
        result[0] = '\'';
        for (int i = 0; i < count; i++) {
            result[i * 2 + 1] = Character.forDigit((bytes[i] >>> 4) & 0x0F, 16);
            result[i * 2 + 2] = Character.forDigit(bytes[i] & 0x0F, 16);
        }

        if (count < bytes.length) {
            result[result.length - 5] = '.';
            result[result.length - 4] = '.';
            result[result.length - 3] = '.';
        }
        result[result.length - 2] = '\'';
        result[result.length - 1] = 'H';
        return new String(result);
    }
}
