/*
 * Renders bytes as text for debug output, either as a comma-separated list of unsigned decimals or
 * as a hex dump of 16-byte rows with offsets and an ASCII column.
 */
package com.rsa.jsse.engine.util;

public class HexDump {
    
    /**
     * Formats the lowest len hex digits of num, zero-padded to len characters.
     */
    private static String formatHex(int num, int len) {
        // The mask keeps only len*4 bits, so -1 with len 2 gives ff, and 10 with len 4 gives 000a
        // after padding.
        String tmp = Integer.toHexString(num & ((1 << len * 4) - 1));
        if (tmp.length() < len) {
            StringBuffer tmpBuffer = new StringBuffer(tmp);
            for (int i = 0; i < (len - tmp.length()); i++) {
                tmpBuffer.insert(0, '0');
            }
            tmp = tmpBuffer.toString();
        }
        return tmp;
    }
    
    /**
     * Produces the decimal list from toDecimalList, not a hex table.
     */
    public static String dump(byte[] data) {
        return toDecimalList(data, 0, data.length);
    }

    public static String dump(byte[] data, int offset, int len) {
        // The row range widens to 16-byte boundaries. Offset 5 and len 20 give start 0 and end 32,
        // two rows, where positions 0-4 and 25-31 print as blanks.
        int start = offset - offset % 16;
        int end = offset + len;
        end = end % 16 != 0 ? end - end % 16 + 16 : end;
        int i = start;
        StringBuffer sb = new StringBuffer("\n");
        StringBuffer hexBuffer = new StringBuffer("                ");
        while (i < end) {
            int mod16 = i % 16;
            // Insert header
            if (mod16 == 0) {
                sb.append("  ");
                sb.append(formatHex(i - mod16, 4));
                sb.append(": ");
            }
            
            if ((i >= offset) && (i < (offset + len))) {
                sb.append(formatHex(data[i], 2));
                sb.append(" ");
                // Only printable ASCII from 0x20 to 0x7E appears in the side column; other bytes
                // show as dots.
                if ((data[i] >= 0x20) && (data[i] < 0x7F)) {
                    hexBuffer.setCharAt(mod16, (char) data[i]);
                } else {
                    hexBuffer.setCharAt(mod16, '.');
                }
            } else {
                sb.append("   ");
            }
            i++;
            
            // At each row end the ASCII column is appended, then reset to spaces for the next row.
            if ((i % 16) == 0) {
                sb.append("[");
                sb.append(hexBuffer);
                sb.append("]\n");
                for (int k = 0; k < 16; k++) {
                    hexBuffer.setCharAt(k, ' ');
                }
            }
        }
        return sb.toString();
    }
    
    public static String toDecimalList(byte[] b, int start, int len) {
        if ((b == null) || (b.length == 0)) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        
        // Values print unsigned, so {1, -1} gives 1, 255. The last value is appended after the
        // loop, so no trailing separator remains.
        for (int i = 0; i < (len - 1); i++) {
            sb.append(0xFF & b[i + start]);
            sb.append(", ");
        }
        sb.append(0xFF & b[start + len - 1]);
        return sb.toString();
    }
}
