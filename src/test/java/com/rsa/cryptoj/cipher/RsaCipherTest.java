/*
 * Checks the module RSA ciphers against SunJCE. Provider ciphers encrypt with the public key and
 * SunJCE decrypts with the private key, or the reverse for OAEP, so the padding formats must match
 * byte for byte. A last test reaches the ciphers through the JsafeJCE provider with standard
 * Cipher calls. KEYS and SERVICES are also used by KeyWrapKemCipherTest.
 */
package com.rsa.cryptoj.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.rsa.jsafe.provider.JsafeJCE;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.junit.Test;

public class RsaCipherTest {

    /**
     * The single cipher service, on the default device, handed to every cipher built in these
     * tests.
     */
    static final List<CipherService> SERVICES = Collections.singletonList(new CipherService(DeviceType.DEFAULT));

    /**
     * Generated once when the class loads and shared with KeyWrapKemCipherTest; its 2048-bit
     * modulus makes RSA outputs 256 bytes long.
     */
    static final KeyPair KEYS = generateKeys();

    private static final byte[] MESSAGE = "pre-master secret".getBytes(StandardCharsets.US_ASCII);

    /**
     * A static field initializer cannot throw checked exceptions, so any failure is rethrown as
     * IllegalStateException and class loading fails.
     */
    private static KeyPair generateKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Passes no parameter spec and no random source, then encrypts MESSAGE in a single doFinal.
     */
    private static byte[] encrypt(RsaCipher cipher) throws Exception {
        cipher.engineInit(Cipher.ENCRYPT_MODE, KEYS.getPublic(), (AlgorithmParameterSpec) null, null);
        return cipher.engineDoFinal(MESSAGE, 0, MESSAGE.length);
    }

    private static byte[] jceDecrypt(String transformation, byte[] data) throws Exception {
        Cipher jce = Cipher.getInstance(transformation, "SunJCE");
        jce.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
        return jce.doFinal(data);
    }

    @Test
    public void interoperatesWithJceRsa() throws Exception {
        CipherProvider provider = ModuleRegistry.getDefaultProvider();
        assertArrayEquals(MESSAGE, jceDecrypt("RSA/ECB/PKCS1Padding",
                encrypt(new RsaCipher.Pkcs1ModuleCipher(provider, SERVICES, null))));
        // the SSL padding is PKCS #1 block 2 whose padding ends in eight 03 bytes
        assertArrayEquals(MESSAGE, jceDecrypt("RSA/ECB/PKCS1Padding",
                encrypt(new RsaCipher.Pkcs1SslCipher(provider, SERVICES))));

        Cipher jce = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "SunJCE");
        jce.init(Cipher.ENCRYPT_MODE, KEYS.getPublic());
        byte[] encrypted = jce.doFinal(MESSAGE);
        // Reverse direction: SunJCE encrypts with OAEP over SHA-256, and the module cipher
        // decrypts it without any parameter spec.
        RsaCipher oaep = new RsaCipher.OaepSha256Cipher(provider, SERVICES);
        oaep.engineInit(Cipher.DECRYPT_MODE, KEYS.getPrivate(), (AlgorithmParameterSpec) null, null);
        assertArrayEquals(MESSAGE, oaep.engineDoFinal(encrypted, 0, encrypted.length));
    }

    @Test
    public void mappedPaddingNames() throws Exception {
        RsaCipher.PaddingMappedNoPadCipher cipher =
                new RsaCipher.PaddingMappedNoPadCipher(ModuleRegistry.getDefaultProvider(), SERVICES, null);
        // The padding is taken from this JCE name, so encrypting afterwards gives OAEP that
        // SunJCE's matching transformation decrypts.
        cipher.engineSetPadding("OAEPWithSHA-256AndMGF1Padding");
        assertArrayEquals(MESSAGE, jceDecrypt("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", encrypt(cipher)));
        // A name with no mapping is refused.
        assertThrows(NoSuchPaddingException.class, () -> cipher.engineSetPadding("ISO9796Padding"));
    }

    /**
     * JsafeJCE serves these classes: PKCS #1 decrypts into a buffer as long as the plaintext (as the
     * TLS server's premaster), RSA-KEM key wrap refuses a changed wrapped key.
     */
    @Test
    public void jsafeJceServesTheCiphers() throws Exception {
        Provider jsafe = new JsafeJCE();
        Cipher jce = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        jce.init(Cipher.ENCRYPT_MODE, KEYS.getPublic());
        byte[] encrypted = jce.doFinal(MESSAGE);
        Cipher pkcs1 = Cipher.getInstance("RSA/ECB/PKCS1Padding", jsafe);
        pkcs1.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
        // The ciphertext goes in through update and doFinal(output, offset) finishes. MESSAGE is
        // 17 bytes, so the output array has no spare room and doFinal must return 17.
        pkcs1.update(encrypted);
        byte[] decrypted = new byte[MESSAGE.length];
        assertEquals(MESSAGE.length, pkcs1.doFinal(decrypted, 0));
        assertArrayEquals(MESSAGE, decrypted);

        // Initialised with keys only, so the transformation's own settings choose the KEM and wrap
        // parameters; one object serves both directions.
        Cipher kem = Cipher.getInstance("RSA/KEMKWS/SSKDF/SHA256/AESKeyWrapRFC3394", jsafe);
        kem.init(Cipher.WRAP_MODE, KEYS.getPublic());
        byte[] wrapped = kem.wrap(KeyWrapKemCipherTest.AES_KEY);
        kem.init(Cipher.UNWRAP_MODE, KEYS.getPrivate());
        assertEquals(KeyWrapKemCipherTest.AES_KEY, kem.unwrap(wrapped, "AES", Cipher.SECRET_KEY));
        // The key-wrap part follows the KEM part, so flipping the low bit of the last byte breaks
        // the unwrap integrity check.
        wrapped[wrapped.length - 1] ^= 1;
        assertThrows(InvalidKeyException.class, () -> kem.unwrap(wrapped, "AES", Cipher.SECRET_KEY));
    }
}
