/*
 * Exercises the library's two crypto paths. initFips loads the FIPS JSafe provider, which
 * AesEcbCipher2 then asks for by name, and a null context is refused with status 102.
 * RsaBlockEncryptor wraps a nonce with RSA-OAEP, which a standard JCE cipher using SHA-1 and MGF1
 * must decrypt. The AES check depends on initFips having run first in the same test.
 */
package com.rsa.mfasecuridlib.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.rsa.jsafe.android.AndroidFips140Loader;
import com.rsa.mfasecuridlib.exception.CryptoException;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.HexFormat;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// MyApplication (the manifest's) does not compile yet
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptoProvidersTest {

    /**
     * Converts a hex literal into bytes with java.util.HexFormat, which needs Java 17 or later on
     * the test JVM.
     */
    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    @Test
    public void initFipsRegistersJsafeJceThatTheLibraryAsksByName() throws Exception {
        CryptoProviders.initFips(RuntimeEnvironment.getApplication());
        assertTrue(AndroidFips140Loader.isLoaded());

        // AesEcbCipher2 asks "JsafeJCE" by name; FIPS-197 C.1 known answer
        AesEcbCipher2 aes = new AesEcbCipher2();
        // A 16-byte key means AES-128. The output buffer holds exactly one 16-byte block.
        aes.init(hex("000102030405060708090a0b0c0d0e0f"), 0);
        byte[] out = new byte[16];
        aes.encrypt(hex("00112233445566778899aabbccddeeff"), out);
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"), out);
    }

    @Test
    public void initFipsWithoutContextFails() {
        try {
            // A null context must raise CryptoException. fail() catches the case where nothing is
            // thrown at all.
            CryptoProviders.initFips(null);
            fail();
        } catch (CryptoException e) {
            assertEquals(102, e.getStatus());
        }
    }

    @Test
    public void nonFipsProviderEncryptsTheCtkipNonceWithOaep() throws Exception {
        // A fresh RSA pair: only its modulus and exponent go to encryptBlock, and the private half
        // decrypts the result below.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        byte[] nonce = "nonce".getBytes(StandardCharsets.US_ASCII);

        byte[] block = new RsaBlockEncryptor().encryptBlock(nonce, pub.getModulus(), pub.getPublicExponent());

        // Decryption with this exact transformation succeeds only if encryptBlock used OAEP with
        // SHA-1 and MGF1. A block with PKCS#1 v1.5 padding would make doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertArrayEquals(nonce, cipher.doFinal(block));
    }
}
