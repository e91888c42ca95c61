/*
 * Decodes Base64 text or bytes into a new byte array through one shared decoder, turning the
 * decoder's IOException into an unchecked RuntimeException.
 */
package com.rsa.mfasecuridlib.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

// Base64 decoding helpers.
public class Base64Util {
    public static final Base64Decoder decoder = new Base64Decoder();

    public static byte[] decode(String str)
    {
        // The buffer starts at three bytes per four input characters, so 8 characters give 6; it
        // grows if more is written.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream((str.length() / 4) * 3);
        try {
            decoder.decode(str, bOut);
        } catch (IOException e) {
            throw new RuntimeException("exception decoding base64 string: " + e);
        }
        return bOut.toByteArray();
    }

    public static byte[] decode(byte[] data)
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream((data.length / 4) * 3);
        try {
            decoder.decode(data, 0, data.length, bOut);
        } catch (IOException e) {
            throw new RuntimeException("exception decoding base64 string: " + e);
        }
        return bOut.toByteArray();
    }
}
