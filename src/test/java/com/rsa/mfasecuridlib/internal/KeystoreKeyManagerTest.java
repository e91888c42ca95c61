/*
 * Checks that KeystoreKeyManager creates a key under an alias only once and returns that same key
 * on later calls, whatever flags are passed. The alias test.bio.seed, created with both flags
 * true, yields an HMAC-SHA256 key rather than an AES one.
 */
package com.rsa.mfasecuridlib.internal;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import host.keystore.AndroidKeyStoreProvider;

import javax.crypto.SecretKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// MyApplication (the manifest's) does not compile yet
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeystoreKeyManagerTest {

    @Test
    public void keyIsMadeOnceInTheAndroidKeyStore() throws Exception {
        AndroidKeyStoreProvider.install();
        KeystoreKeyManager manager = new KeystoreKeyManager();

        SecretKey seed = manager.getOrCreateKey("test.seed", false, false);
        assertEquals("AES", seed.getAlgorithm());
        // The flags matter only when a key is created; the existing AES key for test.seed comes
        // back unchanged.
        assertEquals(seed, manager.getOrCreateKey("test.seed", true, true));
        assertEquals("HmacSHA256", manager.getOrCreateKey("test.bio.seed", true, true).getAlgorithm());
    }
}
