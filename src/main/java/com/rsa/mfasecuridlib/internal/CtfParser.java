/*
 * Parses a CTF import string and checks it against a device binding and a password. The
 * constructor URL-decodes the text and converts it to a fixed-size byte array. Every later method
 * reads fixed slices of that array at offsets from TokenSegmentReader. isValidDeviceBinding,
 * validatePasswordChecksum, validateTypoChecksum and decryptCtfBytes are separate calls; each
 * derives a hash or key through CtfCryptoHelper and the CryptoProvider, and each wipes its
 * temporary arrays with AesGcmCipher.secureWipe. A successful binding match is remembered in
 * matchedBinding.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.CtfPasswordIncorrectException;
import com.rsa.mfasecuridlib.exception.CtfTypoChecksumException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidCtfFormatException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import java.util.Arrays;

public class CtfParser implements ImportConstants {
    public static final String TAG;
    public final CryptoProvider cryptoProvider;
    public byte[] decodedBytes;
    public String ctfData;

    public byte[] ctfBytes;
    /**
     * Must be a DeviceIdGenerator, since isValidDeviceBinding casts it to read the device id.
     */
    public DataMarker deviceBinding;

    /**
     * Empty until isValidDeviceBinding finds a match; after that it holds the id that matched.
     */
    public String matchedBinding;

    public CtfParser(CryptoProvider provider, String ctfData, SecretHolder password, DataMarker deviceBinding) throws InvalidCtfFormatException, InvalidParameterException {

        SecurIdHelper.logVerbose(TAG, "ctf3parser", "start parsing the CTF3 string");
        // Checks run in order: a missing binding gives 2130, then a raw string under 275
        // characters gives 2131, then a decoded byte array that is null or not exactly 291 bytes
        // also gives 2131.
        if (deviceBinding == null) {

            SecurIdHelper.logInfo(TAG, "ctf3parser", "data is null");
            throw new InvalidParameterException(2130);
        } else if (ctfData.length() < 275) {

            SecurIdHelper.logInfo(TAG, "ctf3parser", "data length is too short");
            throw new InvalidCtfFormatException(2131);
        } else {
            this.cryptoProvider = provider;
            this.ctfData = ctfData;
            this.deviceBinding = deviceBinding;
            this.matchedBinding = "";
            // Length is checked before URL decoding, so the 275 minimum applies to the encoded
            // text.
            this.ctfData = CtfCryptoHelper.urlDecode(this.ctfData);
            this.ctfBytes = CtfCryptoHelper.toBytes(this.ctfData);
            if (this.ctfBytes == null || this.ctfBytes.length != 291) {

                SecurIdHelper.logInfo(TAG, "ctf3parser", "data bytes is null or length is incoorect");
                throw new InvalidCtfFormatException(2131);
            }
            this.decodedBytes = null;
        }
    }

    public boolean isValidDeviceBinding(boolean bindingExist, byte[] ctfChecksum) {
        SecurIdHelper.logVerbose(TAG, "isValidDeviceBinding", "start");

        // With no binding in the token, any device is accepted and matchedBinding stays empty.
        if (!bindingExist) {
            return true;
        }

        // the device's own id is tried first, then the fixed fallback binding id
        String[] iVals = new String[2];
        iVals[0] = ((DeviceIdGenerator) this.deviceBinding).getDeviceId();
        iVals[1] = "a01c4380-fc01-4df0-b113-7fb98ec74694";
        if (iVals[0] == null && iVals[1] == null) {
            return false;
        }

        // Example: if the device id's hash differs but the fallback's matches, matchedBinding
        // becomes the fallback id and true is returned; if neither matches, the result is false.
        for (int i = 0; i < 2; i++) {
            String deviceId = iVals[i];
            if (deviceId != null) {
                byte[] paddedId = null;
                try {
                    paddedId = CtfCryptoHelper.padAlphanumeric(deviceId);
                    if (verifyHash(paddedId, ctfChecksum)) {
                        this.matchedBinding = deviceId;
                        try {
                            ((AesGcmCipher) this.cryptoProvider).secureWipe(paddedId);
                        } catch (Exception e) {
                        }
                        return true;
                    }
                } catch (Throwable th) {
                    if (paddedId != null) {
                        try {
                            ((AesGcmCipher) this.cryptoProvider).secureWipe(paddedId);
                        } catch (Exception e3) {
                        }
                    }
                    throw th;
                }
                try {
                    ((AesGcmCipher) this.cryptoProvider).secureWipe(paddedId);
                } catch (Exception e2) {
                }
            }
        }

        return false;
    }

    public final boolean verifyHash(byte[] paddedId, byte[] ctfChecksum) {
        byte[] expectedHash = null;
        byte[] actualHash = null;

        try {
            byte[] temp = new byte[32];
            // The stored device hash is the 32 bytes at segment 3, compared whole with
            // Arrays.equals.
            System.arraycopy(this.ctfBytes, TokenSegmentReader.segmentOffset(3), temp, 0, 32);
            expectedHash = temp;
            actualHash = CtfCryptoHelper.getDeviceIdHash(ctfChecksum, paddedId, this.cryptoProvider);
            return Arrays.equals(expectedHash, actualHash);
        } catch (Exception e) {
            // Any failure while hashing counts as no match rather than as an error.
            return false;
        } finally {
            ((AesGcmCipher) this.cryptoProvider).secureWipe(expectedHash);
            ((AesGcmCipher) this.cryptoProvider).secureWipe(actualHash);
        }
    }

    /**
     * Decrypts the 176-byte block at segment 6, using the password and a key hashed under
     * KEY_SECONDARY from the password, salt and device id.
     */
    public final byte[] decryptCtfBytes(byte[] password, byte[] salt, byte[] deviceId) throws DecryptFailException, InvalidParameterException {
        SecurIdHelper.logVerbose(TAG, "decryptCtfBytes", "start");
        byte[] encryptedBytes = null;
        byte[] hmacHash = null;

        try {
            int offset = TokenSegmentReader.segmentOffset(6);
            byte[] segment = new byte[176];
            System.arraycopy(this.ctfBytes, offset, segment, 0, 176);
            encryptedBytes = segment;
            hmacHash = CtfCryptoHelper.getKeyedHash(ImportConstants.KEY_SECONDARY, password, salt, deviceId, this.cryptoProvider);
            // The finally block also wipes the caller's password array, so callers must not reuse
            // it after this call; the decrypted result is returned without being wiped.
            return new CryptoUtils().decryptAes(encryptedBytes, password, hmacHash);
        } finally {
            ((AesGcmCipher) this.cryptoProvider).secureWipe(encryptedBytes);
            ((AesGcmCipher) this.cryptoProvider).secureWipe(password);
            ((AesGcmCipher) this.cryptoProvider).secureWipe(hmacHash);
            ((AesGcmCipher) this.cryptoProvider).secureWipe(null);
            ((AesGcmCipher) this.cryptoProvider).secureWipe(null);
        }
    }

    public void validatePasswordChecksum(byte[] password, byte[] salt, byte[] deviceId) throws CtfPasswordIncorrectException, InvalidParameterException {
        SecurIdHelper.logVerbose(TAG, "validatePasswordChecksum", "start");
        byte[] temp = null;
        byte[] expectedHash = null;

        try {
            // The password hash over password, salt and device id must equal the 32 bytes stored
            // at segment 4, or CtfPasswordIncorrectException 2133 is thrown.
            temp = CtfCryptoHelper.getPasswordHash(password, salt, deviceId, this.cryptoProvider);
            byte[] storedHash = new byte[32];
            System.arraycopy(this.ctfBytes, TokenSegmentReader.segmentOffset(4), storedHash, 0, 32);
            expectedHash = storedHash;
            if (!Arrays.equals(expectedHash, temp)) {
                SecurIdHelper.logInfo(TAG, "validatePasswordChecksum", "password hashed are not matching");
                throw new CtfPasswordIncorrectException(2133);
            }
        } finally {
            ((AesGcmCipher) this.cryptoProvider).secureWipe(expectedHash);
            ((AesGcmCipher) this.cryptoProvider).secureWipe(temp);
        }
    }

    public void validateTypoChecksum(byte[] key, byte[] salt, byte[] deviceId) throws CtfTypoChecksumException {
        SecurIdHelper.logVerbose(TAG, "validateTypoChecksum", "start");
        byte[] keyedHash = null;
        byte[] calculatedHash = null;
        byte[] typoChecksum = null;

        try {
            // The key is derived under KEY_PRIMARY, unlike the KEY_SECONDARY key that
            // decryptCtfBytes uses.
            keyedHash = CtfCryptoHelper.getKeyedHash(ImportConstants.KEY_PRIMARY, key, salt, deviceId, this.cryptoProvider);
            // The verbose logs here show only whether each value is non-null, never its contents.
            SecurIdHelper.logVerbose(TAG, "validateTypoChecksum", "macKey = " + (keyedHash != null));
            // The MAC covers the first totalSegmentLength() + 176 bytes of ctfBytes and is
            // compared with the 32-byte MAC stored at segment 19.
            int totalLength = TokenSegmentReader.totalSegmentLength() + 176;
            SecurIdHelper.logVerbose(TAG, "validateTypoChecksum", "lengthCtf = " + totalLength);
            calculatedHash = CtfCryptoHelper.computeHmac(this.ctfBytes, 0, totalLength, keyedHash);
            SecurIdHelper.logVerbose(TAG, "validateTypoChecksum", "generatedMacValue = " + (calculatedHash != null));
            int offset = TokenSegmentReader.segmentOffset(19);
            byte[] storedMac = new byte[32];
            System.arraycopy(this.ctfBytes, offset, storedMac, 0, 32);
            typoChecksum = storedMac;
            SecurIdHelper.logVerbose(TAG, "validateTypoChecksum", "macValue = " + (typoChecksum != null));
            if (!Arrays.equals(calculatedHash, typoChecksum)) {
                SecurIdHelper.logInfo(TAG, "validateTypoChecksum", "mac values are not matching");
                throw new CtfTypoChecksumException(2132);
            }
        } catch (Exception e2) {
            // every failure, the mismatch included, is reported as a typo checksum error
            SecurIdHelper.logErrorWithCause(TAG, "validateTypoChecksum", e2);
            throw new CtfTypoChecksumException(2132);
        } finally {
            ((AesGcmCipher) this.cryptoProvider).secureWipe(keyedHash);
            ((AesGcmCipher) this.cryptoProvider).secureWipe(calculatedHash);
            ((AesGcmCipher) this.cryptoProvider).secureWipe(typoChecksum);
        }
    }

    static {
        TAG = "com.rsa.mfasecuridlib.internal.m8";
    }
}
