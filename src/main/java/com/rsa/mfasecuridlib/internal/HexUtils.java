/*
 * Converts between hex text and byte arrays, parsing hex through a lookup table and reading or
 * writing bytes one nibble at a time. hexToBytes fits a digit string into a fixed-size array,
 * padding or cutting at the start or end. bytesToHex, getNibble and setNibble address nibbles by
 * index, where an even index means the high half of a byte.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.Arrays;
import java.util.Hashtable;

public class HexUtils
{
    /**
     * Maps every two-digit lowercase hex string, 00 to ff, to its byte; the static block fills it
     * once.
     */
    public static Hashtable<String, Byte> HEX_BYTE_MAP = new Hashtable<String, Byte>();
    public static final char[] HEX_CHARS;
    public static final String[] HEX_STRINGS;

    static 
    {
        HEX_CHARS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        HEX_STRINGS = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
        for (int i = 0; i < 256; ++i) {
            final Byte value = new Byte((byte)i);
            String s = Integer.toHexString(i);
            if (i < 16) {
                s = "0" + s;
            }
            HEX_BYTE_MAP.put(s.toLowerCase(), value);
        }
    }

    // alignment 0 places the digits at the start, 1 at the end; unused space holds the pad nibble
    public static byte[] hexToBytes(String s, final int size, final int alignment, final int padValue) {
        if (s == null || s.length() == 0 || size <= 1 || padValue < 0 || (alignment != 0 && alignment != 1)) {
            throw new RuntimeException("invalid input data");
        }
        int lastIndex = size - 1;
        int hexLength = s.length();
        final byte[] array = new byte[size];
        final int padNibble = padValue % 16;
        final byte b = (byte)padNibble;
        // Each byte starts as the pad nibble repeated, so padValue 15 gives 0xFF; values of 16 or
        // more wrap modulo 16.
        Arrays.fill(array, (byte)(b | (byte)(b << 4)));
        // An odd digit count gets the pad digit appended (alignment 0) or prefixed (alignment 1)
        // so the digits form whole bytes.
        if (hexLength % 2 != 0) {
            final StringBuilder sb = new StringBuilder();
            if (alignment == 0) {
                sb.append(s);
                s = HexUtils.HEX_STRINGS[padNibble];
            }
            else {
                sb.append(HexUtils.HEX_STRINGS[padNibble]);
            }
            s = sb.append(s).toString();
            hexLength = s.length();
        }
        int lastOffset = hexLength - 2;
        final int byteCount = hexLength / 2;
        int index;
        int offset;
        // A larger array is written from index size - byteCount with alignment 1, or up to
        // byteCount - 1 with alignment 0. A smaller one skips leading digits with alignment 1, or
        // stops after size bytes with alignment 0. For example, "ABC" with size 3, alignment 1 and
        // pad 0 gives 00 0A BC.
        if (size != byteCount) {
            if (size > byteCount) {
                if (alignment != 0) {
                    index = size - byteCount;
                    offset = 0;
                }
                else {
                    lastIndex = byteCount - 1;
                    offset = 0;
                    index = 0;
                }
            }
            else {
                final int maxChars = size * 2;
                if (alignment != 0) {
                    offset = hexLength - maxChars;
                    index = 0;
                }
                else {
                    lastOffset = maxChars - 2;
                    offset = 0;
                    index = 0;
                }
            }
        }
        else {
            offset = 0;
            index = 0;
        }
        final String lowerCase = s.toLowerCase();
        while (index <= lastIndex) {
            final int endIndex = offset + 2;
            // A pair that is not valid hex becomes 0 instead of failing.
            final Byte value = HexUtils.HEX_BYTE_MAP.get(lowerCase.substring(offset, endIndex));
            byte byteValue;
            if (value != null) {
                byteValue = value;
            }
            else {
                byteValue = 0;
            }
            array[index] = byteValue;
            // Stops once the last digit pair in range has been written.
            if (endIndex > lastOffset) {
                break;
            }
            index++;
            offset = endIndex;
        }
        return array;
    }

    /**
     * Returns nibble n, counting two per byte from the high half, so for byte 0xAB index 0 is A
     * and index 1 is B; the mask drops the sign-extension bits left by the shift.
     */
    public static final int getNibble(final byte[] array, final int n) {
        final int n2 = n / 2;
        int n3 = array[n2];
        if ((n & 0x1) != 0x1) {
            n3 = (int)array[n2] >>> 4;
        }
        return n3 & 0xF;
    }

    /**
     * Renders n2 nibbles starting at nibble index n as uppercase hex, so output can begin
     * mid-byte: {0xAB, 0xCD} from 1 for 2 gives BC.
     */
    public static final String bytesToHex(final byte[] array, final int n, final int n2) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n2; ++i) {
            sb.append(HexUtils.HEX_CHARS[getNibble(array, n + i)]);
        }
        return sb.toString();
    }

    /**
     * Sets n2 bytes from start to the low byte of n.
     */
    public static final void fillBytes(final byte[] array, final int start, final int n, final int n2) {
        for (int i = start; i < start + n2; ++i) {
            array[i] = (byte)(n & 0xFF);
        }
    }

    /**
     * Writes the low 4 bits of n2 into nibble n, using the same indexing as getNibble and keeping
     * the other half of the byte.
     */
    public static final void setNibble(final byte[] array, final int n, final int n2) {
        final int n3 = n / 2;
        final int b = array[n3];
        int n4;
        if ((n & 0x1) == 0x1) {
            n4 = ((b & 0xF0) | (n2 & 0xF));
        }
        else {
            n4 = ((b & 0xF) | (n2 & 0xF) << 4);
        }
        array[n3] = (byte)(n4 & 0xFF);
    }
}
