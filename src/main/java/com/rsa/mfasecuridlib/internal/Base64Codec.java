/*
 * Decodes Base64 text or bytes with Android's NO_WRAP flag, either to raw bytes or to a UTF-8
 * string. Each method returns null for null input, and also returns null after logging under TAG
 * when decoding throws, so a caller cannot tell a missing input from a bad one.
 */
package com.rsa.mfasecuridlib.internal;

import android.util.Base64;

public class Base64Codec {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.lb";

    /**
     * Decodes first and then reads the bytes as UTF-8; a failure in either step is caught by the
     * same handler and gives null.
     */
    public static String decodeBase64Utf8(String exportedData) {
        String str = null;
        if (exportedData != null) {
            try {
                byte[] byteArray = Base64.decode(exportedData, Base64.NO_WRAP);
                return new String(byteArray, "UTF-8");
            } catch (Exception e) {
                SecurIdHelper.logError(TAG, "Failed to decode from Base64");
                return str;
            }
        }
        return str;
    }

    public static byte[] decodeBase64(String exportedData) {
        byte[] str = null;
        if (exportedData != null) {
            try {
                return Base64.decode(exportedData, Base64.NO_WRAP);
            } catch (Exception e) {
                SecurIdHelper.logError(TAG, "Failed to decode from Base64");
                return str;
            }
        }
        return str;
    }

    public static byte[] decodeBase64(byte[] exportedData) {
        byte[] str = null;
        if (exportedData != null) {
            try {
                return Base64.decode(exportedData, Base64.NO_WRAP);
            } catch (Exception e) {
                SecurIdHelper.logError(TAG, "Failed to decode from Base64");
                return str;
            }
        }
        return str;
    }
}
