/*
 * Lets a byte array act as a map or set key compared by content rather than identity; equals and
 * hashCode both read the wrapped bytes, and getBytes hands out copies.
 */
package com.rsa.jsse.engine.util;

import java.util.Arrays;

public class ByteArrayWrapper {

    private final byte[] bytes;

    public ByteArrayWrapper(byte[] preCompute) {
        // The array is kept without copying, so the caller must not change it while a wrapper sits
        // in a hash structure.
        this.bytes = preCompute;
    }

    public byte[] getBytes() {
        return this.bytes.clone();
    }

    public boolean equals(Object obj) {
    	if (this == obj) {
    		return true;
    	}
    	if (obj == null) {
    		return false;
    	}
    	Class cls = obj.getClass();
    	if (ByteArrayWrapper.class != cls) {
    		return false;
    	}
    	ByteArrayWrapper other = (ByteArrayWrapper)obj;
    	if (!Arrays.equals(this.bytes, other.bytes)) {
    		return false;
    	}
    	return true;
    }
    
    
    public int hashCode() {
        int result = 0;
    	if (this.bytes == null) {
    		return result;
    	}
    	result = 1;
        for (int i = 0; i < this.bytes.length; i++) {
        	// Bytes enter signed. Example: {1, 2} gives 1*17+1 = 18, then 18*17+2 = 308.
        	result = result * 17 + this.bytes[i];
        }
        return result;
    }
    
}
