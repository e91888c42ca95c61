package com.rsa.jsse.engine.util;

/**
 * A tiny library that provides null safe methods to duplicate
 * arrays. Each does the same thing as the clone()
 * method for the respective array type, but each method is null
 * safe. Null is returned for a null argument.
 *
 */
public final class ArrayCopies {

    private ArrayCopies() {}
    
    public static byte[] copy(byte[] array) {
    	return (array == null ? null : array.clone());
    }
    
    public static char[] copy(char[] array) {
    	return (array == null ? null : array.clone());
    }

    public static int[] copy(int[] array) {
    	return (array == null ? null : array.clone());
    }

    public static long[] copy(long[] array) {
    	return (array == null ? null : array.clone());
    }

    /**
     * Cloning is shallow, but the String elements are immutable.
     */
    public static String[] copy(String[] array) {
    	return (array == null ? null : array.clone());
    }

    public static short[] copy(short[] array) {
    	return (array == null ? null : array.clone());
    }
    
    /**
     * A deep copy: each row is cloned and null rows stay null, so edits to the copy's rows never
     * reach the original.
     */
    public static byte[][] copy(byte[][] matrix) {
    	if (matrix == null) {
    		return null;
    	}
        byte[][] matrixCopy = new byte[matrix.length][];
        for (int i=0;i<matrix.length;i++) {
            matrixCopy[i] = copy(matrix[i]);
        }
        return matrixCopy;
    	
    }
    
}
