/*
 * Checks and decrypts a token file held in a TokenDataParser. It verifies a batch signature over
 * the header and token entries with an X.509 certificate, verifies two AES CBC-MAC values over
 * those entries, and recovers the token seed. decryptSecret builds a per-file secret from the
 * Name, Origin and Dest settings or a SecretHolder value, and caches it in cachedSecret. deriveKey
 * combines that secret with a label and a serial number to make the 16-byte MAC and seed keys.
 * validateTokenFileMACs and decryptSeed both start with decryptSecret, so only the first call's
 * SecretHolder is consulted.
 */
package com.rsa.mfasecuridlib.internal;

import app.common.error.util.ExceptionFactory;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class TokenFileValidator {
    /**
     * Used as the log tag and as the exception source in every method here.
     */
    public static final String className;
    /**
     * Passed with the header MAC key to deriveKey and checkMAC in the slot decryptSecret fills
     * with its iv; each key label pairs with its own array.
     */
    public static final byte[] headerKey;
    public static final byte[] seedKey;
    public static final byte[] tokenKey;
    /**
     * Only used by casting it to AesGcmCipher to wipe buffers, so a value of another type makes
     * decryptSecret throw ClassCastException.
     */
    public final MfaMarker bufferPool;
    /**
     * Null until the first successful decryptSecret and never cleared here, so later calls return
     * it and ignore their SecretHolder argument.
     */
    public byte[] cachedSecret = null;
    public TokenDataParser tokenFile;
    public CipherConstants cryptoParams;

    static {
        className = "com.rsa.mfasecuridlib.internal.e9";

        headerKey = new byte[16];

        seedKey = new byte[16];

        tokenKey = new byte[16];
    }


    /**
     * Only cipherConstants is null-checked (code 2211); the parser and bufferPool are stored as
     * given and are dereferenced later by the other methods.
     */
    public TokenFileValidator(TokenDataParser tokenDataParser, CipherConstants cipherConstants, MfaMarker bufferPool2) throws InvalidParameterException {
        if (cipherConstants != null) {
            this.tokenFile = tokenDataParser;
            this.cryptoParams = cipherConstants;
            this.bufferPool = bufferPool2;
            return;
        }
        throw ExceptionFactory.create(className, "constructor", "parameters are null", 2211);
    }

    /**
     * Reads BatchCertificate (missing gives 2216), decodes it from Base64 into an X.509
     * certificate and verifies a SHA1withRSA signature. The signed data is one line per entry of
     * the TKNHeader and TKN tables, and it is checked against BatchSignature. Each JCA failure is
     * logged and rethrown as a DecryptFailException with its own code.
     */
    public void validateTokenFileSignature() throws DecryptFailException, EncryptFailException, InvalidParameterException {
        Signature signature;
        String TAG = className;
        SecurIdHelper.logVerbose(TAG, "validateTokenFileSignature", "start");
        String batchCert = this.tokenFile.xmlSource.readSetting("BatchCertificate");
        if (batchCert == null) {
            throw new DecryptFailException(2216);
        } else if (!isAm7Certificate(batchCert)) {
            SecurIdHelper.logVerbose(TAG, "validateTokenFileSignature", "not am7 cert");
            try {
                try {
                    byte[] certBytes = Base64Util.decode(batchCert);
                    ByteArrayInputStream isCertificate = new ByteArrayInputStream(certBytes);
                    // The JsafeJCE provider must be registered; otherwise NoSuchProviderException
                    // is mapped to 2221.
                    CertificateFactory cf = CertificateFactory.getInstance("X.509", "JsafeJCE");
                    Certificate cert = cf.generateCertificate(isCertificate);
                    signature = Signature.getInstance("SHA1withRSA", "JsafeJCE");
                    signature.initVerify(cert);
                    String[] tableName = {"TKNHeader", "TKN"};
                    // The signature covers the entries in the exact order the parser returns them,
                    // so changing that order or the line format in updateCertEngine changes the
                    // verification result.
                    Vector<TokenEntry> results = this.tokenFile.getSdtidMacNodes("", tableName, true);
                    for (int i = 0; i < results.size(); i++) {
                        TokenEntry macNode = results.get(i);
                        updateCertEngine(macNode.table, macNode.name, macNode.value, signature);
                    }
                    String batchSig = this.tokenFile.xmlSource.readSetting("BatchSignature");
                    // A missing signature gives 2215, kept apart from a signature that decodes but
                    // does not verify (2217).
                    if (batchSig == null) {
                        SecurIdHelper.logWarn(className, "validateTokenFileSignature", "signature is null");
                        throw new DecryptFailException(2215);
                    }
                    byte[] checkResult = Base64Util.decode(batchSig);
                    if (signature.verify(checkResult, 0, checkResult.length)) {
                        return;
                    } else {
                        SecurIdHelper.logWarn(className, "validateTokenFileSignature", "signature is not valid");
                        throw new DecryptFailException(2217);
                    }
                } catch (Throwable th) {
                    throw th;
                }
            } catch (SignatureException e) {
                SecurIdHelper.logErrorWithCause(className, "SignatureException", e);
                throw new DecryptFailException(2214);
            } catch (CertificateException e2) {
                SecurIdHelper.logErrorWithCause(className, "CertificateException", e2);
                throw new DecryptFailException(2218);
            } catch (InvalidKeyException e3) {
                SecurIdHelper.logErrorWithCause(className, "InvalidKeyException", e3);
                throw new DecryptFailException(2219);
            } catch (NoSuchAlgorithmException e4) {
                SecurIdHelper.logErrorWithCause(className, "NoSuchAlgorithmException", e4);
                throw new DecryptFailException(2220);
            } catch (NoSuchProviderException e5) {
                SecurIdHelper.logErrorWithCause(className, "NoSuchProviderException", e5);
                throw new DecryptFailException(2221);
            }
        }
    }

    /**
     * Serializes one entry as "table.name value" plus a newline and feeds its bytes into the
     * signature engine. For example, table "TKN", name "SN" and value "123" give "TKN.SN 123\n";
     * an empty table drops the prefix and the dot. A null part gives 2211, and an unknown
     * tokenFile.encoding gives EncryptFailException 2210.
     */
    public final void updateCertEngine(String table, String name, String value, Signature engine) throws EncryptFailException, InvalidParameterException {
        if (table == null || name == null || value == null) {
            throw ExceptionFactory.create(className, "updateCertEngine", "data is null", 2211);
        }
        StringBuffer buffer = new StringBuffer("");
        if (table.length() > 0) {
            buffer.append(table).append(".");
        }
        buffer.append(name).append(" ").append(value).append('\n');
        try {
            // The bytes depend on tokenFile.encoding, so the signer must have used the same
            // charset for the same text.
            byte[] bArr = buffer.toString().getBytes(this.tokenFile.encoding);
            if (this.tokenFile.encoding.equals("ISO-8859-1")) {
                byte[] update = new byte[bArr.length];
                for (int i = 0; i < bArr.length; i++) {
                    if (bArr[i] < 0) {
                        update[i] = (byte) (bArr[i] + 256);
                    } else {
                        update[i] = bArr[i];
                    }
                }
                engine.update(update, 0, update.length);
                SecurIdHelper.logVerbose(className, "updateCertEngine", "update unsigned");
                return;
            }
            // Any encoding other than ISO-8859-1 feeds its bytes to the engine directly.
            engine.update(bArr, 0, bArr.length);
        } catch (UnsupportedEncodingException e) {
            SecurIdHelper.logErrorWithCause(className, "UnsupportedEncodingException", e);
            throw new EncryptFailException(2210);
        } catch (SignatureException e2) {
            SecurIdHelper.logErrorWithCause(className, "SignatureException", e2);
            throw new EncryptFailException(2214);
        }
    }

    /**
     * Fills derivedKey with 16 bytes. It builds a 64-byte block with up to 32 characters of prefix
     * at offset 0 and up to 32 of postfix at offset 32, leaving the rest zero. It then encrypts
     * the block with AES-CBC, no padding, using key and aks, and keeps the final block. For
     * example, prefix "BatchMAC" fills bytes 0 to 7, bytes 8 to 31 stay zero, and an 8-character
     * serial fills 32 to 39. derivedKey must hold at least 16 bytes.
     */
    public final void deriveKey(byte[] derivedKey, String prefix, String postfix, byte[] key, byte[] aks) throws EncryptFailException, InvalidParameterException {
        SecurIdHelper.logVerbose(className, "deriveKey", "start");
        this.cryptoParams.getClass();
        byte[] b = new byte[64];
        for (int i = 0; i < 64; i++) {
            b[i] = 0;
        }
        int prefixSize = 32;
        // Truncation keeps each half inside its 32-byte slot, so a 40-character prefix contributes
        // only its first 32 characters.
        int length = prefix.length() > 32 ? 32 : prefix.length();
        byte[] prefixBytes = prefix.getBytes();
        System.arraycopy(prefixBytes, 0, b, 0, length);
        if (postfix.length() <= 32) {
            prefixSize = postfix.length();
        }
        byte[] postfixBytes = postfix.getBytes();
        System.arraycopy(postfixBytes, 0, b, 32, prefixSize);
        AesCipher aesCrypto = new AesCipher();
        // aks goes in the same init2 slot that decryptSecret and decryptSeed fill with their iv.
        aesCrypto.init2(key, CipherConstants.BlockMode.CBC, CipherConstants.PaddingMode.NoPadding, aks);
        byte[] mixKey;
        try {
            byte[] input = aesCrypto.padWithNulls(b, 64, 16);
            byte[] output = new byte[aesCrypto.encryptCipher.getOutputSize(input.length)];
            mixKey = aesCrypto.encryptCipher.doFinal(input);
        } catch (IllegalBlockSizeException e) {
            SecurIdHelper.logErrorWithCause(AesCipher.TAG, "IllegalBlockSizeException", e);
            throw new EncryptFailException(2227);
        } catch (BadPaddingException e) {
            SecurIdHelper.logErrorWithCause(AesCipher.TAG, "BadPaddingException", e);
            throw new EncryptFailException(2226);
        }
        // The derived key is the last CBC block of the encrypted 64-byte input
        System.arraycopy(mixKey, 48, derivedKey, 0, 16);
        SecurIdHelper.logVerbose(className, "deriveKey", "end");
    }

    /**
     * Recomputes an AES CBC-MAC over one table's entries, using the same "table.name value" line
     * format as updateCertEngine, and compares it with the Base64 value stored under the setting
     * named by mac. Empty key or aks gives 2211; a mac name other than HeaderMAC or TokenMAC gives
     * 2212; a mismatch gives DecryptFailException 2213.
     */
    public final void checkMAC(byte[] key, byte[] aks, String table, String mac) throws DecryptFailException, EncryptFailException, InvalidParameterException {
        String TAG = className;
        SecurIdHelper.logVerbose(TAG, "checkMAC", "start");
        if (key.length == 0 || aks.length == 0) {
            throw ExceptionFactory.create(TAG, "checkMAC", "data is null", 2211);
        } else if (mac.equals("HeaderMAC") || mac.equals("TokenMAC")) {
            this.cryptoParams.getClass();
            AesCbcMacAccumulator mac2 = new AesCbcMacAccumulator();
            mac2.init(key, aks);
            SecurIdHelper.logVerbose(TAG, "calculateMac", "start");
            String[] tableName = {table};
            Vector<TokenEntry> results = this.tokenFile.getSdtidMacNodes("", tableName, false);
            for (int i = 0; i < results.size(); i++) {
                TokenEntry macNode = results.get(i);
                String entryTable = macNode.table;
                String entryName = macNode.name;
                String entryValue = macNode.value;
                // Unlike updateCertEngine, a null value is not rejected here; StringBuffer appends
                // it as the text "null".
                if (entryTable == null || entryName == null) {
                    throw ExceptionFactory.create(className, "updateMACEngine", "data is null", 2211);
                }
                StringBuffer buffer = new StringBuffer("");
                if (entryTable.length() > 0) {
                    buffer.append(entryTable).append(".");
                }
                buffer.append(entryName).append(" ").append(entryValue).append('\n');
                try {
                    byte[] bArr = buffer.toString().getBytes(this.tokenFile.encoding);
                    if (this.tokenFile.encoding.equals("ISO-8859-1")) {
                        byte[] update = new byte[bArr.length];
                        for (int j = 0; j < bArr.length; j++) {
                            if (bArr[j] < 0) {
                                update[j] = (byte) (bArr[j] + 256);
                            } else {
                                update[j] = bArr[j];
                            }
                        }
                        mac2.update(update);
                        SecurIdHelper.logVerbose(className, "updateMACEngine", "update unsigned");
                    } else {
                        mac2.update(bArr);
                    }
                } catch (UnsupportedEncodingException e) {
                    SecurIdHelper.logErrorWithCause(className, "UnsupportedEncodingException", e);
                    throw new EncryptFailException(2210);
                }
            }
            this.cryptoParams.getClass();
            // The stored setting is read only after the MAC is computed, and which setting is read
            // follows the mac argument rather than the table argument.
            byte[] hash = mac2.finish();
            String value = mac.equals("HeaderMAC") ? this.tokenFile.xmlSource.readSetting("HeaderMAC") : this.tokenFile.xmlSource.readSetting("TokenMAC");
            byte[] tmpHash = null;
            try {
                tmpHash = value.getBytes(this.tokenFile.encoding);
                byte[] checkHash = Base64Util.decode(tmpHash);
                // Only the first 16 bytes of each are compared, and the loop stops at the first
                // differing byte.
                for (int i2 = 0; i2 < 16; i2++) {
                    if (checkHash[i2] != hash[i2]) {
                        SecurIdHelper.logWarn(className, "checkMAC", "mac is not matching");
                        throw new DecryptFailException(2213);
                    }
                }
                SecurIdHelper.logVerbose(className, "checkMAC", "end");
            } catch (UnsupportedEncodingException e) {
                SecurIdHelper.logErrorWithCause(className, "UnsupportedEncodingException", e);
                throw new DecryptFailException(2210);
            }
        } else {
            SecurIdHelper.logInfo(TAG, "checkMAC", "data is null");
            throw new InvalidParameterException(2212);
        }
    }

    /**
     * Exact string match against one fixed Base64 certificate; compareTo returning 0 means the
     * strings are equal character for character.
     */
    public final boolean isAm7Certificate(String batchCert) {
        if (batchCert.compareTo("MIICeTCCAWGgAwIBAgIQM0NFNTU4NTMzMDlGODEzMDANBgkqhkiG9w0BAQQFADBBMT8wPQYDVQQDEzZTZWN1cml0eSBEeW5hbWljcyBUZWNobm9sb2dpZXMsIEluYy4gUHJpbWFyeSBDQSBSb290IDEwHhcNMDIwNTE3MTkyMTU1WhcNMjIwNTEyMTkyMTU1WjA0MTIwMAYDVQQDEylTZWN1cml0eSBEeW5hbWljcyBUZWNobm9sb2dpZXMgQUNFL1NlcnZlcjCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEA1np1DIf3HOHAK2ahcRzZCJsqIC1QMEqtsdanKSEn5CGtLCdLv9LbLUYo6cQxKSJtwvigpeDgBAb/UYcUNXy/7dY7rA5WpYlsaA9h5C9qzPMBHxVGSIe5k61uUbAwdFhCMfLh776wR//VZ7cuypo5d3cCbvgHGwqw4ZuECbKvONMCAwEAATANBgkqhkiG9w0BAQQFAAOCAQEAq8MMJs1SczwpfcZqn9loM+2RhFmN1IZiXyevz1VvGD9GUrlLalm/Et989zR/dVhciGXmAAxYnV/MoZmshjXozmJgjRmfqqHLS46UJ9nLZ2BuEVcrHnn6f9meIjeMWm+Dvh+8Vi9KJOLozYbDoaUMm+5F7ywKsUuBPRSJ1ykGJG6dOCBZlJGmM3kbZ54lRAK2TYcu2JM21i7BKdeE9xItyabJzEk3QCsX0erY7h3V//okIfKWLh8LieoWbV4+VtrQEoiUwyqdYswwgMOyRiKuGTkk3DhHdoqhG8SqHSxkPto42hEnpOx9j2rqcsOWosvNyfm9nwkqJfhuJClLwOzw5Q==") == 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds a 16-byte AES key and decrypts the Base64 Secret setting with it in CTR mode, then
     * caches the result. The key comes from an AES CBC-MAC keyed by the first 16 characters of
     * Name, zero-padded, over an 80-byte identity block. Bytes 0 to 31 hold the SecretHolder value
     * or Origin, bytes 32 to 63 hold Dest, and bytes 78 and 79 hold a counter.
     */
    public final byte[] decryptSecret(SecretHolder id_secret) throws DecryptFailException, EncryptFailException, InvalidParameterException {
        byte[] bArr;
        String TAG = className;
        if (this.cachedSecret == null) {
            String token_id = this.tokenFile.xmlSource.readSetting("Name");
            String subject_id = this.tokenFile.xmlSource.readSetting("Origin");
            String secId = this.tokenFile.xmlSource.readSetting("Dest");
            String secret = this.tokenFile.xmlSource.readSetting("Secret");
            SecurIdHelper.logVerbose(TAG, "decryptSecret", "start");
            this.cryptoParams.getClass();
            byte[] bArr2 = new byte[16];
            byte[] idb = new byte[80];
            byte[] decrypt;
            try {
                byte[] pwb = new byte[16];
                System.arraycopy(token_id.getBytes(), 0, pwb, 0, token_id.length() > 16 ? 16 : token_id.length());
                byte[] realPw = new byte[16];
                System.arraycopy(pwb, 0, realPw, 0, 16);
                byte[] dummyIv = new byte[16];
                AesCbcMacAccumulator mac = new AesCbcMacAccumulator();
                mac.init(realPw, dummyIv);
                // An empty or null SecretHolder result falls back to the Origin setting; a
                // non-empty one is wiped right after its first 32 bytes are copied.
                byte[] b = id_secret.decryptSecret();
                if (b == null || b.length == 0) {
                    int length = subject_id.length() > 32 ? 32 : subject_id.length();
                    System.arraycopy(subject_id.getBytes(), 0, idb, 0, length);
                } else {
                    int length2 = b.length > 32 ? 32 : b.length;
                    System.arraycopy(b, 0, idb, 0, length2);
                    ((AesGcmCipher) this.bufferPool).secureWipe(b);
                }
                int i = secId.length() > 32 ? 32 : secId.length();
                System.arraycopy(secId.getBytes(), 0, idb, 32, i);
                int len1 = 0;
                int len2 = 0;
                int i2 = 0;
                // The key is the XOR of 1000 MACs over the identity block, each with a different counter in its last two bytes
                while (i2 < 1000) {
                    // The counter is big-endian across bytes 78 and 79: on pass 300, len2 is 1 and
                    // len1 is 44, since 1 * 256 + 44 = 300. Across 1000 passes len2 reaches at
                    // most 3.
                    idb[79] = (byte) len1;
                    idb[78] = (byte) len2;
                    len1++;
                    if (len1 == 256) {
                        len1 = 0;
                        len2++;
                    }
                    // Resetting the accumulator's fields makes each pass a fresh MAC under the
                    // same key. Without it, the chain state from the previous pass would carry
                    // into the next one and change every result.
                    synchronized (mac) {
                        mac.clearBuffer();
                        mac.pending = new byte[0];
                        mac.lastOutput = null;
                        mac.bufferedLength = 0;
                    }
                    mac.update(idb);
                    byte[] tmp = mac.finish();
                    // bArr2 starts as a fresh array and accumulates each pass's 16-byte MAC by
                    // XOR, so the final key depends on all 1000 counter values.
                    for (int j = 0; j < 16; j++) {
                        bArr2[j] = (byte) (bArr2[j] ^ tmp[j]);
                    }
                    i2++;
                }
                byte[] secret2 = Base64Util.decode(secret.getBytes());
                byte[] iv = new byte[16];
                byte[] ascii_str = {83, 101, 99, 114, 101, 116, 0, 0};
                for (int i3 = 0; i3 < 16; i3++) {
                    iv[i3] = 0;
                }
                // The IV is the 8-byte ascii_str constant followed by up to the first 8 characters
                // of Name; shorter names leave the tail zero.
                System.arraycopy(ascii_str, 0, iv, 0, 8);
                System.arraycopy(token_id.getBytes(), 0, iv, 8, token_id.length() < 8 ? token_id.length() : 8);
                AesCipher decipher_asym = new AesCipher();
                decipher_asym.init2(bArr2, CipherConstants.BlockMode.CTR, CipherConstants.PaddingMode.NoPadding, iv);
                decrypt = decipher_asym.decrypt(secret2);
                SecurIdHelper.logVerbose(TAG, "decryptSecret", "end");
            } finally {
                ((AesGcmCipher) this.bufferPool).secureWipe(idb);
            }
            // Reached only when the try block completes, so a failed decryption leaves
            // cachedSecret null and the next call recomputes it; idb is wiped in the finally block
            // either way.
            this.cachedSecret = decrypt;
        }
        bArr = this.cachedSecret;
        return bArr;
    }

    /**
     * Derives the seed key from the cached secret, the label "TokenEncrypt", the parser's serial
     * number and seedKey. It decrypts sdtid with AES-CTR under an IV made of the first 8 bytes of
     * subjectId followed by the 8-byte ascii_str constant. subjectId must encode to at least 8
     * bytes, or the copy into the IV throws IndexOutOfBoundsException.
     */
    public byte[] decryptSeed(String sdtid, String subjectId, SecretHolder id_secret) throws DecryptFailException, EncryptFailException, InvalidParameterException {
        byte[] secret = decryptSecret(id_secret);
        String serial_number = this.tokenFile.getSerialNumber();
        this.cryptoParams.getClass();
        byte[] aks = new byte[16];
        deriveKey(aks, "TokenEncrypt", serial_number, secret, seedKey);
        SecurIdHelper.logVerbose(className, "decryptSeed", "start");
        // sdtid must have at least one character; the first one is dropped before Base64 decoding.
        String str = sdtid.substring(1);
        byte[] decoded = Base64Util.decode(str.getBytes());
        byte[] iv = new byte[16];
        byte[] ascii_str = {83, 101, 101, 100, 0, 0, 0, 0};
        for (int i = 0; i < 16; i++) {
            iv[i] = 0;
        }
        System.arraycopy(subjectId.getBytes(), 0, iv, 0, 8);
        System.arraycopy(ascii_str, 0, iv, 8, 8);
        AesCipher decipher_asym = new AesCipher();
        decipher_asym.init2(aks, CipherConstants.BlockMode.CTR, CipherConstants.PaddingMode.NoPadding, iv);
        byte[] clearSeed = decipher_asym.decrypt(decoded);
        SecurIdHelper.logVerbose(className, "decryptSeed", "end");
        return clearSeed;
    }

    /**
     * Checks the header MAC and then the token MAC, each with its own derived key. The header key
     * uses the label "BatchMAC" with the Name setting and headerKey, while the token key uses
     * "TokenMAC" with getSerialNumber and tokenKey. The token check runs only after the header
     * check returns without throwing.
     */
    public void validateTokenFileMACs(SecretHolder id_secret) throws DecryptFailException, EncryptFailException, InvalidParameterException {
        String TAG = className;
        SecurIdHelper.logVerbose(TAG, "validateTokenFileMACs", "start");
        this.cryptoParams.getClass();
        byte[] secret = decryptSecret(id_secret);
        String serial_number = this.tokenFile.xmlSource.readSetting("Name");
        this.cryptoParams.getClass();
        byte[] mak = new byte[16];
        deriveKey(mak, "BatchMAC", serial_number, secret, headerKey);
        SecurIdHelper.logVerbose(TAG, "checkHeaderMAC", "start");
        byte[] bArr = headerKey;
        if (bArr.length != 0) {
            checkMAC(mak, bArr, "TKNHeader", "HeaderMAC");
            // The token MAC key uses the parser's serial number rather than the Name setting used
            // for the header key, matching the serial number decryptSeed uses.
            String serial_number2 = this.tokenFile.getSerialNumber();
            this.cryptoParams.getClass();
            byte[] mak2 = new byte[16];
            deriveKey(mak2, "TokenMAC", serial_number2, secret, tokenKey);
            SecurIdHelper.logVerbose(TAG, "checkTknMAC", "start");
            byte[] bArr2 = tokenKey;
            if (bArr2.length != 0) {
                checkMAC(mak2, bArr2, "TKN", "TokenMAC");
                return;
            }
            throw ExceptionFactory.create(TAG, "checkTknMAC", "data is null", 2211);
        }
        SecurIdHelper.logInfo(TAG, "checkHeaderMAC", "data is null");
        throw new InvalidParameterException(2211);
    }
}
