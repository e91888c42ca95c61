/*
 * Static helpers that pass FIPS 140 queries through to CryptoJ.
 */
package com.rsa.jsse;

import com.rsa.jsafe.crypto.CryptoJ;
import com.rsa.jsafe.crypto.FIPS140Context;

public class FipsSupport {
    
    public final static int FIPS140_MODE_VALUE = FIPS140Mode.FIPS140_MODE.getValue(); 
    
    public static FIPS140Context getFIPS140Context() {
        return CryptoJ.getFIPS140Context();
    }
    
    public static boolean isInFIPS140Mode2() {
        // Compliance is checked first, so a non-compliant library yields false without the context
        // being fetched.
        if (isFIPS140Compliant()) {
            return CryptoJ.getFIPS140Context().isInFIPS140Mode();
        } else {
            return false;
        }
    }
    
    public static boolean isFIPS140Compliant() {
        return CryptoJ.isFIPS140Compliant();
    }
}
