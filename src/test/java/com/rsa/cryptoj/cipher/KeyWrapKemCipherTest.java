/*
 * Drives the RSA-KEM key-wrap ciphers through their engine methods, with the key pair and services
 * from RsaCipherTest. A 16-byte AES key is wrapped under the public key and unwrapped under the
 * private key. Changed other info and a CCM spec given to the plain AES variant are checked to
 * fail.
 */
package com.rsa.cryptoj.cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.rsa.jsafe.provider.CCMParameterSpec;
import com.rsa.jsafe.provider.KEMKWSParameterSpec;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class KeyWrapKemCipherTest {

    /**
     * The key being wrapped; RsaCipherTest also wraps it through the JsafeJCE provider.
     */
    static final Key AES_KEY = new SecretKeySpec(new byte[] {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, "AES");

    private static final byte[] INFO = "other info".getBytes(StandardCharsets.US_ASCII);

    /**
     * A new instance on each call, so the wrap and unwrap sides share no state.
     */
    private static KeyWrapKemCipher aesKw() {
        return new KeyWrapKemCipher.AesKwCipher("SHA256", ModuleRegistry.getDefaultProvider(), RsaCipherTest.SERVICES);
    }

    @Test
    public void wrapsAndUnwrapsAKey() throws Exception {
        KeyWrapKemCipher wrapper = aesKw();
        wrapper.engineInit(Cipher.WRAP_MODE, RsaCipherTest.KEYS.getPublic(), new KEMKWSParameterSpec(256, INFO, null), null);
        // The 2048-bit keys give a 256-byte KEM part, and RFC 3394 wrapping adds 8 bytes to the
        // 16-byte key, so 280 bytes are expected.
        byte[] wrapped = wrapper.engineWrap(AES_KEY);
        // RSA-KEM ciphertext as long as the modulus, then the AES key wrap of 16 bytes
        assertEquals(256 + 24, wrapped.length);

        KeyWrapKemCipher unwrapper = aesKw();
        unwrapper.engineInit(Cipher.UNWRAP_MODE, RsaCipherTest.KEYS.getPrivate(), new KEMKWSParameterSpec(256, INFO, null), null);
        assertEquals(AES_KEY, unwrapper.engineUnwrap(wrapped, "AES", Cipher.SECRET_KEY));

        // other info goes into the key-encryption key
        unwrapper.engineInit(Cipher.UNWRAP_MODE, RsaCipherTest.KEYS.getPrivate(), new KEMKWSParameterSpec(256, new byte[0], null), null);
        // Re-initialising replaces the earlier parameters; a key-encryption key derived with empty
        // other info cannot unwrap, and this is reported as InvalidKeyException.
        assertThrows(InvalidKeyException.class, () -> unwrapper.engineUnwrap(wrapped, "AES", Cipher.SECRET_KEY));
    }

    @Test
    public void ccmWrapTakesItsSpecAndAad() throws Exception {
        CCMParameterSpec ccm = new CCMParameterSpec(16, new byte[12], 3, 16);
        KEMKWSParameterSpec spec = new KEMKWSParameterSpec(128, INFO, ccm);
        byte[] aad = {7, 8, 9};
        KeyWrapKemCipher wrapper = new KeyWrapKemCipher.CcmKeyWrapCipher("SHA256", ModuleRegistry.getDefaultProvider(), RsaCipherTest.SERVICES);
        wrapper.engineInit(Cipher.WRAP_MODE, RsaCipherTest.KEYS.getPublic(), spec, null);
        // AAD goes in after engineInit and before wrapping; the unwrap side must feed the same
        // bytes after its own init.
        wrapper.engineUpdateAAD(aad, 0, aad.length);
        byte[] wrapped = wrapper.engineWrap(AES_KEY);

        // The same object is re-initialised to unwrap, so the unwrap succeeds only if the new init
        // starts from the new mode and the AAD fed after it.
        wrapper.engineInit(Cipher.UNWRAP_MODE, RsaCipherTest.KEYS.getPrivate(), spec, null);
        wrapper.engineUpdateAAD(aad, 0, aad.length);
        assertEquals(AES_KEY, wrapper.engineUnwrap(wrapped, "AES", Cipher.SECRET_KEY));

        // The plain AES key-wrap variant refuses a spec carrying CCM parameters.
        assertThrows(InvalidAlgorithmParameterException.class, () -> aesKw().engineInit(Cipher.WRAP_MODE,
                RsaCipherTest.KEYS.getPublic(), spec, null));
    }
}
