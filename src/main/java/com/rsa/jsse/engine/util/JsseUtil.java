/*
 * Small helpers for the engine: a one-time JVM vendor check, trace hooks with empty bodies, ranged
 * byte comparison, a formatted local timestamp and stripping of leading zero bytes.
 */
package com.rsa.jsse.engine.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Utility class
 *
 */
public class JsseUtil {
    
    public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final boolean DEBUG_ENABLED = false;
    
    private static final int VENDOR_UNKNOWN = -1;
    
    private static final int VENDOR_SUN = 0;
    
    private static final int VENDOR_IBM = 1;
    
    private static int vendor;
    
    static {
        // Runs once at class load. The lowercased vendor counts as Sun only when it starts with
        // sun, and as IBM when ibm appears anywhere.
        String vendorName = System.getProperty("java.vendor").toLowerCase();
        if (vendorName.startsWith("sun")) {
            vendor = VENDOR_SUN;
        } else if (vendorName.indexOf("ibm") != -1) {
            vendor = VENDOR_IBM;
        } else {
            vendor = VENDOR_UNKNOWN;
        }
    }
    
    /**
     * Every trace overload has an empty body, so calls to them produce no output.
     */
    public static void trace(String message) {
    }
    
    public static void trace(String message, byte[] bytes) {
    }

    public static void trace(String message, byte[] bytes, int offset, int length) {
    }
    
    public static void trace(byte[] bytes) {
    }
    
    public static void trace(byte[] bytes, int offset, int length) {
    }
    
    public static boolean isSunVendor() {
        return (vendor == VENDOR_SUN);
    }
    
    /**
     * Convenience method to check byte array equality.
     */
    public static boolean arrayEquals(byte[] a1, int off1, int len1, byte[] a2,
            int off2, int len2) {
        // if one or both is null
        if ((a1 == null) || (a2 == null)) {
            // return true if both are null
            return (a1 == null) && (a2 == null);
        }
        // Ranges of different length never match. Equal-length ranges are compared from the last
        // byte back to the first, stopping at the first difference. Each offset plus length must
        // stay inside its array, or indexing throws.
        if (len1 != len2) {
            return false;
        }
        len1--;
        while (len1 >= 0) {
            if (a1[off1 + len1] != a2[off2 + len1]) {
                return false;
            }
            len1--;
        }
        return true;
    }

    /**
     * Convenience method to check byte array equality.
     */
    public static boolean arrayEquals(byte[] a1, byte[] a2) {
        // Both arrays must be non-null here, because their lengths are read before the null check
        // in the ranged overload.
        return arrayEquals(a1, 0, a1.length, a2, 0, a2.length);
    }
    
    public static String timestamp() {
        Calendar calendar = Calendar.getInstance();
        // Formats the current time in the default time zone using DATE_PATTERN, with a new
        // formatter on each call.
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        return format.format(calendar.getTime());
    }  

    /**
     * Strips leading zero bytes, always keeping at least the last byte.
     */
    public static byte[] stripLeadingZeros(byte []arg) {
        // The scan stops one byte short of the end, so the last byte always stays: {0, 0, 5} gives
        // {5} and {0, 0} gives {0}. When nothing is stripped, the same array is returned rather
        // than a copy.
        int i, max = arg.length - 1;
        for (i = 0; i < max; i++) {
            if (arg[i] != 0) {
                break;
             }
        }
        if (i == 0) {
            return arg;
        }
        byte[] result = new byte[arg.length - i];
        System.arraycopy(arg, i, result, 0, result.length);
        return result;
    }    

}
