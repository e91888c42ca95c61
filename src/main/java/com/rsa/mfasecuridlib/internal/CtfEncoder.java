/*
 * Builds an encrypted, signed token-transfer string. encode writes the token fields at fixed
 * TokenSegmentReader offsets into payloadBuffer, encrypts that buffer with AES under a key derived
 * from a 16-byte iv and the padded device id, and places a header byte, the iv, the ciphertext and
 * an HMAC into resultBuffer. The result is Base64-encoded without wrapping and then URL-encoded.
 * Both buffers are allocated once per instance and reused by every call.
 */
package com.rsa.mfasecuridlib.internal;

import android.util.Base64;

import com.rsa.jsafe.provider.SensitiveData;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidCtfFormatException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;

public class CtfEncoder {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.l8";

    public CryptoProvider2 secureRandom;

    public byte[] payloadBuffer;

    public byte[] resultBuffer;

    public CtfEncoder() {
        this.secureRandom = new CryptoProvider2();
        this.payloadBuffer = new byte[TokenSegmentReader.payloadOffset(19)];
        // resultBuffer ends at segment 19's offset plus that field's width, which leaves room for
        // the signature that is written last.
        this.resultBuffer = new byte[TokenSegmentReader.segmentOffset(19) + ImportConstants.FIELD_WIDTHS[19]];
    }

    public String encode(byte[] payload, String serialNumber, long startTime, long stopTime, int keyLength, int duration, int ipinEnabled, int seedLength, String deviceId, int ak) throws DecryptFailException, EncryptFailException, InvalidCtfFormatException, InvalidParameterException {
        SecurIdHelper.logVerbose(TAG, "encode", "start");
        int serialOffset = TokenSegmentReader.payloadOffset(7);
        // payload must fit between segment 7's offset and the end of the buffer, or arraycopy
        // throws.
        System.arraycopy(payload, 0, this.payloadBuffer, serialOffset, payload.length);
        char[] sn = serialNumber.toCharArray();
        int serialNumberOffset = TokenSegmentReader.payloadOffset(6);
        // Copies at most 16 characters and keeps only the low byte of each char.
        for (int i = 0; i < 16 && i < sn.length; i++) {
            this.payloadBuffer[serialNumberOffset + i] = (byte) sn[i];
        }
        int valueOffset = TokenSegmentReader.payloadOffset(14);
        // longToBytes yields 8 big-endian bytes, ByteBuffer's default order; for example, 1
        // becomes seven zero bytes followed by 0x01.
        byte[] startTimeBytes = longToBytes(startTime);
        System.arraycopy(startTimeBytes, 0, this.payloadBuffer, valueOffset, startTimeBytes.length);
        int valueOffset2 = TokenSegmentReader.payloadOffset(15);
        byte[] stopTimeBytes = longToBytes(stopTime);
        System.arraycopy(stopTimeBytes, 0, this.payloadBuffer, valueOffset2, stopTimeBytes.length);
        int valueOffset3 = TokenSegmentReader.payloadOffset(11);
        // Each int parameter is narrowed to one byte, keeping its low 8 bits, so 300 would be
        // stored as 44.
        this.payloadBuffer[valueOffset3] = (byte) keyLength;
        int valueOffset4 = TokenSegmentReader.payloadOffset(13);
        this.payloadBuffer[valueOffset4] = (byte) duration;
        int valueOffset5 = TokenSegmentReader.payloadOffset(10);
        this.payloadBuffer[valueOffset5] = (byte) ipinEnabled;
        int valueOffset6 = TokenSegmentReader.payloadOffset(12);
        this.payloadBuffer[valueOffset6] = (byte) seedLength;
        int valueOffset7 = TokenSegmentReader.payloadOffset(8);
        this.payloadBuffer[valueOffset7] = (byte) ak;
        char[] devid = "".toCharArray();
        int valueOffset8 = TokenSegmentReader.payloadOffset(18);
        for (int i2 = 0; i2 < 96 && i2 < devid.length; i2++) {
            this.payloadBuffer[valueOffset8 + i2] = (byte) devid[i2];
        }
        int valueOffset9 = TokenSegmentReader.payloadOffset(9);
        byte[] bArr = this.payloadBuffer;
        bArr[valueOffset9] = 0;
        int valueOffset10 = TokenSegmentReader.payloadOffset(16);
        byte[] lifeTime = longToBytes(0L);
        System.arraycopy(lifeTime, 0, this.payloadBuffer, valueOffset10, lifeTime.length);
        int valueOffset11 = TokenSegmentReader.payloadOffset(9);
        this.payloadBuffer[valueOffset11] = 0;
        int valueOffset12 = TokenSegmentReader.payloadOffset(17);
        this.payloadBuffer[valueOffset12 + 1] = 0;
        byte[] padDeviceIdBytes = CtfCryptoHelper.padAlphanumeric(deviceId);
        int valueOffset13 = TokenSegmentReader.payloadOffset(2);
        this.resultBuffer[valueOffset13] = 0;
        int valueOffset14 = TokenSegmentReader.payloadOffset(1);
        this.resultBuffer[valueOffset14] = 0;
        int valueOffset15 = TokenSegmentReader.segmentOffset(0);
        this.resultBuffer[valueOffset15] = 3;
        // The 16-byte iv is passed to secureRandom's method and then stored at segment 5; the same
        // array feeds both key derivations below.
        byte[] iv = new byte[16];
        this.secureRandom.wipeViaMemoryWiper(iv);
        int valueOffset16 = TokenSegmentReader.segmentOffset(5);
        System.arraycopy(iv, 0, this.resultBuffer, valueOffset16, iv.length);
        byte[] macKey = null;
        byte[] ctfEncryptionKey = null;
        byte[] ctfPayload;
        try {
            ctfEncryptionKey = CtfCryptoHelper.getKeyedHash(ImportConstants.KEY_SECONDARY, iv, null, padDeviceIdBytes, this.secureRandom);
            ctfPayload = new CryptoUtils().encryptAes(this.payloadBuffer, iv, ctfEncryptionKey);
        } catch (Throwable th) {
            if (ctfEncryptionKey != null) {
                try {
                    SensitiveData.clear(ctfEncryptionKey);
                } catch (Exception e) {
                }
            }
            throw th;
        }
        try {
            SensitiveData.clear(ctfEncryptionKey);
        } catch (Exception e) {
        }
        // The ciphertext is copied into resultBuffer before the HMAC is computed, because the MAC
        // covers the leading bytes of resultBuffer, including this copy.
        int valueOffset17 = TokenSegmentReader.segmentOffset(6);
        System.arraycopy(ctfPayload, 0, this.resultBuffer, valueOffset17, ctfPayload.length);
        byte[] ctfSignature;
        try {
            // The MAC key comes from the same iv and device id, but with KEY_PRIMARY instead of
            // KEY_SECONDARY.
            macKey = CtfCryptoHelper.getKeyedHash(ImportConstants.KEY_PRIMARY, iv, null, padDeviceIdBytes, this.secureRandom);
            int macDataLength = TokenSegmentReader.totalSegmentLength() + 176;
            ctfSignature = CtfCryptoHelper.computeHmac(this.resultBuffer, 0, macDataLength, macKey);
        } catch (Throwable th) {
            if (macKey != null) {
                try {
                    SensitiveData.clear(macKey);
                } catch (Exception e) {
                }
            }
            throw th;
        }
        try {
            SensitiveData.clear(macKey);
        } catch (Exception e) {
        }
        int valueOffset18 = TokenSegmentReader.segmentOffset(19);
        System.arraycopy(ctfSignature, 0, this.resultBuffer, valueOffset18, ctfSignature.length);
        // The whole buffer, signature included, is Base64-encoded, and URL encoding then escapes
        // characters such as +, / and =; an UnsupportedEncodingException is reported as
        // InvalidCtfFormatException 2160.
        String returnVal = Base64.encodeToString(this.resultBuffer, Base64.NO_WRAP);
        SecurIdHelper.logVerbose(CtfCryptoHelper.TAG, "getURLEncodedString", "start");
        String encoded;
        try {
            encoded = URLEncoder.encode(returnVal, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new InvalidCtfFormatException(2160);
        }
        return encoded.replace(" ", "+");
    }

    public final byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(x);
        return buffer.array();
    }
}
