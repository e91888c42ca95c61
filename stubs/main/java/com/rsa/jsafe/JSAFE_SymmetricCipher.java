/*
 * Stand-in for the Crypto-J JSAFE symmetric cipher (outside toolkit, not available), for the one
 * use the legacy layer makes of it: unwrapping a PKCS #8 EncryptedPrivateKeyInfo with a password,
 * done with javax.crypto.EncryptedPrivateKeyInfo and the JDK's (or BouncyCastle's) PBE ciphers.
 */
package com.rsa.jsafe;

import com.rsa.jsafe.crypto.FIPS140Context;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

public class JSAFE_SymmetricCipher {
    private final EncryptedPrivateKeyInfo info;
    private JSAFE_SecretKey key;

    private JSAFE_SymmetricCipher(EncryptedPrivateKeyInfo info) {
        this.info = info;
    }

    /** The cipher named by the algorithm identifier of the EncryptedPrivateKeyInfo at offset. */
    public static JSAFE_SymmetricCipher getInstance(byte[] encoded, int offset, String device)
            throws JSAFE_InvalidParameterException {
        try {
            // The device argument is ignored in this stub, while the toolkit uses it to choose the
            // device that implements the cipher.
            return new JSAFE_SymmetricCipher(new EncryptedPrivateKeyInfo(Arrays.copyOfRange(encoded, offset, encoded.length)));
        } catch (IOException e) {
            throw new JSAFE_InvalidParameterException("Not an EncryptedPrivateKeyInfo: " + e.getMessage());
        }
    }

    public static JSAFE_SymmetricCipher getInstance(byte[] encoded, int offset, String device, FIPS140Context context)
            throws JSAFE_InvalidParameterException {
        // The FIPS 140 context is ignored in this stub, so the cipher is the same as from the
        // three-argument overload, whereas the toolkit binds the cipher to the given context.
        return getInstance(encoded, offset, device);
    }

    public JSAFE_SecretKey getBlankKey() {
        return new JSAFE_SecretKey(info.getAlgName());
    }

    public void decryptInit(JSAFE_SecretKey key) {
        this.key = key;
    }

    public JSAFE_PrivateKey unwrapPrivateKey(byte[] data, int offset, int length, boolean pkcs8)
            throws JSAFE_InvalidKeyException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(info.getAlgName());
            Cipher cipher = Cipher.getInstance(info.getAlgName());
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new PBEKeySpec(key.password)), info.getAlgParameters());
            PKCS8EncodedKeySpec spec = info.getKeySpec(cipher);
            String oid = PrivateKeyInfo.getInstance(spec.getEncoded()).getPrivateKeyAlgorithm().getAlgorithm().getId();
            return new JSAFE_PrivateKey(KeyFactory.getInstance(oid).generatePrivate(spec));
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidKeyException("Cannot unwrap the private key: " + e.getMessage());
        }
    }

    public void clearSensitiveData() {
        if (key != null) {
            Arrays.fill(key.password, '\0');
        }
    }
}
