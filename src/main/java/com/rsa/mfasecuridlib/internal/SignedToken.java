/*
 * Creates and checks short-lived tokens that bind caller data with an HMAC-SHA256 tag from a
 * keystore key. create signs the expiration time, a random nonce and the data; verify rebuilds the
 * same input from the stored fields and compares the tags. Tokens travel through a Parcel as
 * expiration, nonce, MAC length and MAC bytes, in that order.
 */
package com.rsa.mfasecuridlib.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.model.OtpAuthProtectionToken;

import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

public class SignedToken extends OtpAuthProtectionToken {
    /**
     * Rebuilds tokens through the Parcel constructor.
     */
    public static final Parcelable.Creator<SignedToken> CREATOR = new Parcelable.Creator<SignedToken>() {
        @Override // android.os.Parcelable.Creator
        public SignedToken createFromParcel(Parcel parcel) {
            return new SignedToken(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public SignedToken[] newArray(int size) {
            return new SignedToken[size];
        }
    };
    public static final String className = SignedToken.class.getName();
    public String nonce;
    /**
     * Null when HMAC computation failed in create.
     */
    public byte[] mac;

    public SignedToken(long expirationTime, String nonce, byte[] mac) {
        this.expirationTime = expirationTime;
        this.nonce = nonce;
        this.mac = mac;
    }

    /**
     * Reads fields in the order writeToParcel wrote them; the length prefix sizes the array that
     * readByteArray fills, so a null MAC written as length 0 comes back as an empty array.
     */
    public SignedToken(Parcel parcel) {
        this.expirationTime = parcel.readLong();
        this.nonce = parcel.readString();
        int macLength = parcel.readInt();
        byte[] macBytes = new byte[macLength];
        this.mac = macBytes;
        parcel.readByteArray(macBytes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static SignedToken create(byte[] data) throws DecryptFailException {
        // the token is valid for three minutes
        long expirationTime = System.currentTimeMillis() + 180000;
        byte[] expirationBytes = SecurIdHelper.longToBytes(expirationTime);
        // A fresh random UUID string makes the MAC input differ between tokens even for equal data
        // and expiration.
        String nonce = UUID.randomUUID().toString();
        byte[] nonceBytes = nonce.getBytes();
        // HMAC input: expiration time, nonce, data
        byte[] signedData = new byte[expirationBytes.length + nonceBytes.length + data.length];
        System.arraycopy(expirationBytes, 0, signedData, 0, expirationBytes.length);
        int offset = 0 + expirationBytes.length;
        System.arraycopy(nonceBytes, 0, signedData, offset, nonceBytes.length);
        System.arraycopy(data, 0, signedData, offset + nonceBytes.length, data.length);
        KeystoreKeyManager keyStoreLoader = new KeystoreKeyManager();
        AesGcmCipher cipherHelper = new AesGcmCipher();
        // Same alias as in verify, so signing and checking use the one stored key.
        SecretKey key = keyStoreLoader.getOrCreateKey("com.rsa.mfasecurid.mac", false, true);
        byte[] mac;
        synchronized (cipherHelper) {
            try {
                Mac instance = Mac.getInstance("HmacSHA256");
                instance.init(key);
                mac = instance.doFinal(signedData);
            } catch (Exception e) {
                SecurIdHelper.logErrorWithCause(AesGcmCipher.TAG, "Exception", e);
                mac = null;
            }
        }
        return new SignedToken(expirationTime, nonce, mac);
    }

    /**
     * Returns false when the nonce or MAC is null or the expiration is 0; otherwise true only when
     * the recomputed tag equals the stored one byte for byte. The expiration only enters the MAC
     * input here; this method does not read the clock.
     */
    public boolean verify(byte[] data) throws DecryptFailException {
        String nonce = this.nonce;
        if (nonce == null || this.mac == null || this.expirationTime == 0) {
            SecurIdHelper.logInfo(className, "verify", "data is null");
            return false;
        }
        byte[] expirationBytes = SecurIdHelper.longToBytes(this.expirationTime);
        byte[] nonceBytes = nonce.getBytes();
        byte[] signedData = new byte[expirationBytes.length + nonceBytes.length + data.length];
        System.arraycopy(expirationBytes, 0, signedData, 0, expirationBytes.length);
        int offset = 0 + expirationBytes.length;
        System.arraycopy(nonceBytes, 0, signedData, offset, nonceBytes.length);
        System.arraycopy(data, 0, signedData, offset + nonceBytes.length, data.length);
        KeystoreKeyManager keyStoreLoader = new KeystoreKeyManager();
        AesGcmCipher cipherHelper = new AesGcmCipher();
        SecretKey key = keyStoreLoader.getOrCreateKey("com.rsa.mfasecurid.mac", false, true);
        byte[] expectedMac;
        synchronized (cipherHelper) {
            try {
                Mac instance = Mac.getInstance("HmacSHA256");
                instance.init(key);
                expectedMac = instance.doFinal(signedData);
            } catch (Exception e) {
                SecurIdHelper.logErrorWithCause(AesGcmCipher.TAG, "Exception", e);
                expectedMac = null;
            }
        }
        // A null recomputed tag never equals the non-null stored MAC, so an HMAC failure here
        // yields false.
        return Arrays.equals(expectedMac, this.mac);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.expirationTime);
        parcel.writeString(this.nonce);
        // A null MAC is written as an empty array, so a parceled copy then fails verify on the tag
        // comparison.
        byte[] macBytes = this.mac != null ? this.mac : new byte[0];
        parcel.writeInt(macBytes.length);
        parcel.writeByteArray(macBytes);
    }
}
