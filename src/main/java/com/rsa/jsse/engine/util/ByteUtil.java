package com.rsa.jsse.engine.util;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * This class contains static byte manipulation utilities.
 * 
 */
public abstract class ByteUtil {
    /**
     * Convert a byte array to a printable hex string.
     * 
     * @param input The input byte array to convert.
     * @return The input converted to a hex string.
     */
    public static String toHex(byte[] input) {
        // A null input throws NullPointerException.
        return toHex(input, 0, input.length);
    }

    /**
     * Convert a byte array into a hex string.
     * 
     * @param input The byte array representing the input.
     * @param start The start offset of the input.
     * @param length The length of the input
     * @return The input converted to a hex string.
     */
    public static String toHex(byte[] input, int start, int length) {
        // Gives two lowercase digits per byte, high nibble first, so 0xA5 gives "a5". start +
        // length must lie within input.
        int i;
        char[] resChars = new char[length * 2];
        for (i = 0; i < length; i++) {
            // Store first per byte the upper nibble
            resChars[2 * i] = Character.forDigit((input[i + start] >>> 4) & 0xF, 16);
            resChars[2 * i + 1] = Character.forDigit(input[i + start] & 0xF, 16);
        }
        return new String(resChars);
    }

    /**
     * Converts a long to an array of bytes, stored in big endian order, i.e. most significant byte first.
     * 
     * @param value
     *                The long value to write.
     * @param output
     *                The array to write the long into. The array must be at least large enough to store a long.
     * @param offset
     *                The offset in the array where you want to store the long.
     */
    public static void writeLong(long value, byte[] output, int offset) {
        // Big-endian: 0x0102030405060708L writes bytes 01 to 08 in order. output needs offset + 8
        // bytes.
        output[offset + 0] = (byte) (value >> 56);
        output[offset + 1] = (byte) (value >> 48);
        output[offset + 2] = (byte) (value >> 40);
        output[offset + 3] = (byte) (value >> 32);
        output[offset + 4] = (byte) (value >> 24);
        output[offset + 5] = (byte) (value >> 16);
        output[offset + 6] = (byte) (value >> 8);
        output[offset + 7] = (byte) value;
    }
    
   public static byte[] longToBytes(long value) {
	   byte[] result = new byte[8];
       ByteUtil.writeLong(value, result, 0);
       return result;
    }
    
    /**
     * toByteArray adds a 0x00 sign byte when the top bit is set, and only that one byte is
     * stripped. 255 becomes {0x00, 0xFF}, then {0xFF}. Zero stays {0x00}, and negatives keep their
     * two's-complement form.
     */
    public static byte[] toUnsignedBytes(BigInteger i) {
        byte[] result = i.toByteArray();
        if (result[0] == 0x00) {
            if (result.length == 1) { // sign byte only
                return result;
            }
            byte[] newResult = new byte[result.length - 1];
            System.arraycopy(result, 1, newResult, 0, newResult.length);
            return newResult;
        }
        return result;
    }

    /**
     * Neither argument may be null.
     */
    public static byte[] concat(byte[] left, byte[] right) {
        int total = left.length + right.length;
        byte[] result = new byte[total];
        System.arraycopy(left, 0, result, 0, left.length);
        System.arraycopy(right, 0, result, left.length, right.length);
        return result;
    }

    public static String[] toStringArray(Collection objs) {
        if (objs == null) {
            return null;
        }
        String[] result = new String[objs.size()];
        int i = 0;
        for (Iterator it = objs.iterator();it.hasNext(); i++) {
            // A null element throws on toString.
            result[i] = it.next().toString();
        }
        return result;
    }

    public static String[] toStringArray(Object[] objs) {
        if (objs == null) {
            return null;
        }
        return toStringArray(Arrays.asList(objs));
    }

    /**
     * Reads bytes as unsigned big-endian, so {0x01, 0x00} gives 256. For len over 4 only the last
     * four bytes survive the shifts, and a top bit set in four bytes gives a negative int.
     */
    public static int fromBytes(byte[] input, int start, int len) {
        int value = 0;
        for (int i = 0; i < len; i++) {
            value <<= 8;
            value += input[i + start] &0xFF;
        }
        return value;
    }

    public static Integer toInteger(byte[] input) {
        return new Integer(fromBytes(input, 0, input.length));
    }

    public static int bytesToInt(byte[] input) {
        return fromBytes(input, 0, input.length);
    }

}
