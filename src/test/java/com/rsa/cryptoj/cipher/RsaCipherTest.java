package com.rsa.cryptoj.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.junit.Test;

public class RsaCipherTest {

    static final List<CipherService> SERVICES = Collections.singletonList(new CipherService(DeviceType.DEFAULT));

    static final KeyPair KEYS = generateKeys();

    private static final byte[] MESSAGE = "pre-master secret".getBytes(StandardCharsets.US_ASCII);

    private static KeyPair generateKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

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
        RsaCipher oaep = new RsaCipher.OaepSha256Cipher(provider, SERVICES);
        oaep.engineInit(Cipher.DECRYPT_MODE, KEYS.getPrivate(), (AlgorithmParameterSpec) null, null);
        assertArrayEquals(MESSAGE, oaep.engineDoFinal(encrypted, 0, encrypted.length));
    }

    @Test
    public void mappedPaddingNames() throws Exception {
        RsaCipher.PaddingMappedNoPadCipher cipher =
                new RsaCipher.PaddingMappedNoPadCipher(ModuleRegistry.getDefaultProvider(), SERVICES, null);
        cipher.engineSetPadding("OAEPWithSHA-256AndMGF1Padding");
        assertArrayEquals(MESSAGE, jceDecrypt("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", encrypt(cipher)));
        assertThrows(NoSuchPaddingException.class, () -> cipher.engineSetPadding("ISO9796Padding"));
    }
}
