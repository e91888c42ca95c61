/*
 * Overwrites arrays of each primitive type with zeros. It copies from fixed zero-filled arrays
 * with System.arraycopy, in chunks no larger than those arrays. A null array is ignored, and the
 * byte[][] form zeroes each row in turn.
 */
package com.rsa.jsse.engine.util;

/**
 * A tiny library that provides method overloads to zeroize
 * arrays with 0.
 *
 */
public final class Zeroizer {

    private Zeroizer() {}
   
    /**
     * Each zero array spans 1024 bytes of storage: 1024 bytes, 512 shorts or chars, 256 ints or
     * 128 longs. They are only ever read as copy sources, so they stay all zeros.
     */
    private static final byte[] zeroBytes = new byte[1024];
    
    private static final short[] zeroShorts = new short[512];
    
    private static final int[] zeroInts = new int[256];
    
    private static final long[] zeroLongs = new long[128];
    
    private static final char[] zeroChars = new char[512];
      
    /**
     * Zeroizes the array.
     * @param array
     */
    public static void zeroize(byte[] array) {
        if (array == null) {
            return;
        }
        // Passes the array length as the end index, which covers the whole array.
        zeroize(array,0,array.length);
    }
    
    /**
     * Zeroizes the bytes from offset up to, but not including, index length.
     * @param array
     * @param offset
     * @param length
     */
    public static void zeroize(byte[] array, int offset, int length) {
        if (array == null) {
            return;
        }
        int count;
        // length acts as an end index, so count is the number of bytes still to clear. Example:
        // offset 100 and length 2148 clear 100-1123, then 1124-2147, then stop. A length at or
        // below offset clears nothing, and a length past the array end makes System.arraycopy
        // throw.
        while ((count = (length - offset)) > 0) {
            if (count > zeroBytes.length) {
                count = zeroBytes.length;
             }
            System.arraycopy(zeroBytes, 0, array, offset, count);
            offset += count;
        }
    }
    
    /**
     * Zeroizes the array.
     * @param array
     */
    public static void zeroize(char[] array) {
        if (array == null) {
            return;
        }
        int offset = 0;
        int count;
        // The same chunked loop as the byte form, over the whole array, 512 chars at a time.
        while ((count = (array.length - offset)) > 0) {
            if (count > zeroChars.length) {
                count = zeroChars.length;
             }
            System.arraycopy(zeroChars, 0, array, offset, count);
            offset += count;
        }
    }
    
    /**
     * Zeroizes the array.
     * @param array
     */
    public static void zeroize(int[] array) {
        if (array == null) {
            return;
        }
        int offset = 0;
        int count;
        while ((count = (array.length - offset)) > 0) {
            if (count > zeroInts.length) {
                count = zeroInts.length;
             }
            System.arraycopy(zeroInts, 0, array, offset, count);
            offset += count;
        }
    }
    
    /**
     * Zeroizes the array.
     * @param array
     */
    public static void zeroize(long[] array) {
        if (array == null) {
            return;
        }
        int offset = 0;
        int count;
        while ((count = (array.length - offset)) > 0) {
            if (count > zeroLongs.length) {
                count = zeroLongs.length;
             }
            System.arraycopy(zeroLongs, 0, array, offset, count);
            offset += count;
        }
    }

    /**
     * Zeroizes the array.
     * @param array
     */
    public static void zeroize(short[] array) {
        if (array == null) {
            return;
        }
        int offset = 0;
        int count;
        while ((count = (array.length - offset)) > 0) {
            if (count > zeroShorts.length) {
                count = zeroShorts.length;
             }
            System.arraycopy(zeroShorts, 0, array, offset, count);
            offset += count;
        }
    }
    
    public static void zeroize(byte[][] matrix) {
        if (matrix == null) {
            return;
        }
        for (int i=0;i<matrix.length;i++) {
            // Null rows are skipped by the byte[] overload, and the outer array keeps its row
            // references.
            zeroize(matrix[i]);
        }
    }

}
