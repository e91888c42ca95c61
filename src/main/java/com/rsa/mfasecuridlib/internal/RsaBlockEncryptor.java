/*
 * Encrypts one block of data with RSA-OAEP (SHA-1, MGF1) under a public key built from a raw
 * modulus and exponent. Null inputs raise InvalidParameterException. Every other failure, from key
 * import to the cipher itself, is logged and reported as a null result.
 */
package com.rsa.mfasecuridlib.internal;

import base.common.util.text.StringUtils;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RsaBlockEncryptor implements Marker2
{
    public static final String TAG = "com.rsa.mfasecuridlib.internal.p2";

    public SecureRandomHolder randomProvider;

    public RsaBlockEncryptor()
    {
        this.randomProvider = SecureRandomHolder.getInstance();
    }

    /**
     * Encrypts a block with RSA-OAEP under the public key given by modulus and exponent.
     * Returns null if encryption fails.
     */
    public byte[] encryptBlock(byte[] plainText, BigInteger modulus, BigInteger exponent)
        throws InvalidParameterException
    {

        // All three arguments are required; a null among them is rejected with error code 2360
        // before any crypto work.
        if ((plainText == null) || (modulus == null) || (exponent == null))
        {
            throw StringUtils.createException(TAG, "encryptBlock", "data is null", 2360);
        }

        byte[] result = null;

        SecurIdHelper.logVerbose(TAG, "encryptBlock", "start");
        try {

            // Import Public Key
            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);
            // The key is rebuilt from modulus and exponent on every call; nothing is cached.
            KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = rsaKeyFactory.generatePublic(rsaPublicKeySpec);

            // Encrypted Block with Public Key

            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1andMGF1Padding", CryptoProviders.getNonFipsProvider());
            // Padding randomness comes from a CTR_DRBG instance of the Jsafe provider, while the
            // cipher itself comes from the non-FIPS provider.
            cipher.init(Cipher.ENCRYPT_MODE, publicKey, SecureRandom.getInstance("CTRDRBG", CryptoProviders.getJsafeProvider()));

            // OAEP with SHA-1 accepts at most the modulus length minus 42 bytes. For example, a
            // 2048-bit (256-byte) modulus takes up to 214 bytes; longer input throws here and the
            // method returns null.
            result = cipher.doFinal(plainText);

            SecurIdHelper.logVerbose(TAG, "encryptBlock", "encrypt block success");
        }
        catch (Exception e)
        {
            // Any failure in the try block ends up here, and result keeps its initial null.
            SecurIdHelper.logErrorWithCause(TAG, "encrypt block failed", e);
        }

        return result;
    }
}
