/*
 * Turns the device's ANDROID_ID setting into an AES SecretKeySpec. The ID's characters serve as
 * the PBKDF2 password, and its first 16 characters also serve as the salt, so the key is tied to
 * the device's ID.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.provider.Settings;

import com.rsa.mfasecuridlib.exception.CryptoException;

import java.nio.charset.Charset;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives an AES key from the Android ID.
 */
public class AndroidKeyProvider {

    static {
        Charset.forName("UTF8");
    }

    /**
     * Relevant Android context
     */
    public Context context;

    public AndroidKeyProvider(Context context) {
        this.context = context;
    }

    /**
     * Create a secret key
     *
     * @return key
     */
    public SecretKey createSecretKey() throws CryptoException {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        char[] androidIdArray = androidId.toCharArray();

        // The salt is the first 16 ID characters, each cast to its low 8 bits; a shorter ID leaves
        // the trailing bytes zero, so a 10-character ID fills bytes 0–9 and leaves bytes 10–15 at
        // 0.
        byte[] salt = new byte[16];
        for (int i = 0; i < salt.length && i < androidIdArray.length; ++i) {
            salt[i] = (byte) androidIdArray[i];
        }

        byte[] adkBytes = new Pbkdf2KeyDeriver().deriveKey(androidIdArray, salt, 128);
        return new SecretKeySpec(adkBytes, "AES");
    }
}
