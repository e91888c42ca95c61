/*
 * Keeps a 32-byte secret in SharedPreferences, encrypted with AES-GCM under a master key from
 * KeystoreKeyManager or, when that throws DecryptFailException, from AndroidKeyProvider. The
 * constructor calls generatePassphrase, which acts only when no encrypted value is stored yet: it
 * encrypts a 32-byte buffer and writes the Base64 ciphertext and the cipher-chosen IV under two
 * preference keys. getKey later reads both entries, decrypts with the master key and returns the
 * plain bytes. Each cryptographic failure surfaces as an MfaRuntimeException whose number
 * identifies the failing step.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.rsa.mfasecuridlib.exception.CryptoException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.MfaRuntimeException;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class EncryptedKeyStore {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.c2";

    public final AesGcmCipher secureRandom;
    public final Context context;

    public EncryptedKeyStore(Context context){
        this.context = context;
        this.secureRandom = new AesGcmCipher();

        generatePassphrase();
    }

    /**
     * Reads the private (mode 0) "pref.mfasecurid" file; a missing key yields "", not null.
     */
    public final String readPref(String key) {
        SharedPreferences prefs = this.context.getSharedPreferences(
                "pref.mfasecurid", 0);
        return prefs.getString(key, "");
    }

    public final void writePref(String key, String value) {
        SharedPreferences prefs = this.context.getSharedPreferences(
                "pref.mfasecurid", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored before the next writePref call or a
        // later getKey.
        editor.commit();
    }

    public byte[] getKey(){
        int sysVersion = android.os.Build.VERSION.SDK_INT;
        byte[] rawKey;

        // Fetched outside the try, so an MfaRuntimeException from the master-key fallback
        // propagates with its own status rather than being remapped.
        SecretKey keyManager = getMasterKey();

        try {
            String value = readPref("key.enc.value");
            String iv = readPref("key.iv.value");


            // Either entry missing means generatePassphrase never completed; since that method
            // checks only the value entry, a stored value without an IV is never regenerated and
            // keeps ending here with 116.
            if ((value == null) || (iv == null)
                    || (value.length() == 0) || (iv.length() == 0)) {
                SecurIdHelper.logWarn(TAG,"getKey", "key and iv is null");
                throw new MfaRuntimeException(116);
            }


            byte[] encryptedKey = Base64Codec.decodeBase64(value);
            byte[] ivInBytes = Base64Codec.decodeBase64(iv);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128-bit tag with the stored IV; altered ciphertext or a different master key fails
            // tag verification with AEADBadTagException, a BadPaddingException subclass, so it
            // maps to 119.
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, ivInBytes);
            cipher.init(Cipher.DECRYPT_MODE, keyManager, gcmParameterSpec);

            rawKey = cipher.doFinal(encryptedKey);

            return rawKey;
        } catch (MfaRuntimeException mre) {
            throw mre;
        } catch (NoSuchAlgorithmException nsae) {
            SecurIdHelper.logErrorWithCause(TAG, "NoSuchAlgorithmException", nsae);
            throw new MfaRuntimeException(117);
        }catch (NoSuchPaddingException nspe) {
            SecurIdHelper.logErrorWithCause(TAG, "NoSuchPaddingException", nspe);
            throw new MfaRuntimeException(118);
        } catch (BadPaddingException bpe) {
            SecurIdHelper.logErrorWithCause(TAG, "BadPaddingException", bpe);
            throw new MfaRuntimeException(119);
        } catch (InvalidKeyException ike) {
            SecurIdHelper.logErrorWithCause(TAG, "InvalidKeyException", ike);
            throw new MfaRuntimeException(120);
        } catch (IllegalBlockSizeException ibse){
            SecurIdHelper.logErrorWithCause(TAG, "IllegalBlockSizeException", ibse);
            throw new MfaRuntimeException(121);
        }  catch (InvalidAlgorithmParameterException iape){
            SecurIdHelper.logErrorWithCause(TAG, "InvalidAlgorithmParameterException", iape);
            throw new MfaRuntimeException(122);
        } catch (IllegalArgumentException iae) {
            SecurIdHelper.logErrorWithCause(TAG, "IllegalArgumentException", iae);
            throw new MfaRuntimeException(123);
        }  catch (GeneralSecurityException gse) {
            SecurIdHelper.logErrorWithCause(TAG, "InvalidKeyException", gse);
            throw new MfaRuntimeException(124);
        } catch(Exception e){
            SecurIdHelper.logErrorWithCause(TAG, "Exception", e);
            throw new MfaRuntimeException(129);
        }
    }

    public final SecretKey getMasterKey() {
            SecretKey key;

            try {
                KeystoreKeyManager loader = new KeystoreKeyManager();
                // The same alias is used on every call, so generatePassphrase and getKey obtain
                // the same key when the Keystore path succeeds.
                key = loader.getOrCreateKey("com.rsa.mfasecurid.db.master", false, false);
            } catch (DecryptFailException cde) {
                SecurIdHelper.logErrorWithCause(TAG, "DecryptFailException", cde);
                // A CryptoException from this fallback is rethrown with its own status code.
                AndroidKeyProvider softwareKeyStore = new AndroidKeyProvider(this.context);
                try {
                    key = softwareKeyStore.createSecretKey();
                } catch(CryptoException ce){
                    SecurIdHelper.logErrorWithCause(TAG, "CryptoException", ce);
                    throw new MfaRuntimeException(ce.getStatus());
                }
            }
            return key;
    }


    public final void generatePassphrase() {
        SharedPreferences prefs = this.context.getSharedPreferences("pref.mfasecurid", 0);

        String value = prefs.getString("key.enc.value", "");

        // The presence of the encrypted value alone decides whether a passphrase is made, so
        // constructing the store again never replaces an existing secret.
        if(value ==null || value.length() == 0) {
            SecurIdHelper.logInfo(TAG, "init", "generate a new passphrase ");
            byte[] passphraseBuff = new byte[32];
            // The buffer goes to wipeSecret before encryption and to overwriteWithPattern once
            // both entries are written.
            secureRandom.wipeSecret(passphraseBuff);

            SecretKey keyManager = getMasterKey();

            try {
                 Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No parameter spec is given, so the cipher picks the IV, read back below; GCM
                // output is the 32 input bytes plus a 16-byte tag, 48 bytes in all.
                cipher.init(Cipher.ENCRYPT_MODE, keyManager);
                byte[] encryptedPassphrase = cipher.doFinal(passphraseBuff);
                byte[] iv = cipher.getIV();
                String valueBase64Encoded = Base64.encodeToString(encryptedPassphrase, Base64.NO_WRAP);
                String ivBase64Encoded = Base64.encodeToString(iv, Base64.NO_WRAP);
                writePref("key.enc.value", valueBase64Encoded);
                writePref("key.iv.value", ivBase64Encoded);
            } catch (NoSuchPaddingException e) {
                SecurIdHelper.logErrorWithCause(TAG, "NoSuchPaddingException", e);
                throw new MfaRuntimeException(110);
            } catch (NoSuchAlgorithmException e) {
                SecurIdHelper.logErrorWithCause(TAG, "NoSuchAlgorithmException", e);
                throw new MfaRuntimeException(111);
            } catch (BadPaddingException e) {
                SecurIdHelper.logErrorWithCause(TAG, "BadPaddingException", e);
                throw new MfaRuntimeException(112);
            } catch (IllegalBlockSizeException e) {
                SecurIdHelper.logErrorWithCause(TAG, "IllegalBlockSizeException", e);
                throw new MfaRuntimeException(113);
            } catch (InvalidKeyException e) {
                SecurIdHelper.logErrorWithCause(TAG, "InvalidKeyException", e);
                throw new MfaRuntimeException(114);
            }
            // Reached only when encryption and both writes succeed, since every catch block above
            // throws.
            secureRandom.overwriteWithPattern(passphraseBuff);
        }
    }
}
