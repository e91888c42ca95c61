/*
 * Provides two static steps on byte input: decodeToBits turns a string of octal digit characters
 * into bits, three per digit, and verifyChecksum compares the first two bytes of a MAC from
 * CbcMacCalculator with an expected checksum.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.InvalidCtfFormatException;

public class CtfDecoder {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.j8";

    public static BitVector decodeToBits(byte[] data) throws InvalidCtfFormatException {
        BitVector bitVector;
        SecurIdHelper.logVerbose(TAG, "decodeToBits", "start");
        int capacity = data.length * 3;
        bitVector = new BitVector(capacity);
        int index = 0;
        // Each octal digit '0'..'7' expands to three bits, most significant first
        for (byte b : data) {
            // Bytes 48 to 55 are ASCII '0' to '7'; any other byte, such as a space, fails with
            // 2111.
            if (b < 48 || b > 55) {
                SecurIdHelper.logWarn(TAG, "getCharacterValue", "invalid character value");
                throw new InvalidCtfFormatException(2111);
            }
            int value = b - 48;
            // Example: '5' gives 5; mask 4 sets a bit and leaves 1, mask 2 sets nothing, mask 1
            // sets a bit, giving 1,0,1.
            for (int mask = 4; mask > 0; mask /= 2) {
                if (value >= mask) {
                    bitVector.bits[index] = true;
                    value -= mask;
                }
                index++;
            }
        }
        return bitVector;
    }

    public static boolean verifyChecksum(byte[] data, byte[] checksum) {
        SecurIdHelper.logVerbose(CtfDecoder.TAG, "checkChecksum", "start");
        byte[] calculatedMac = new CbcMacCalculator().calculateMac(data);
        if (calculatedMac[0] != checksum[0]) {
            return false;
        }

        // The lowest bit of the second byte is ignored in the comparison
        int index = 1;
        // Masking with -2 clears bit 0 in both arrays, so the caller's checksum array is changed.
        calculatedMac[index] = (byte) (calculatedMac[index] & -2);
        checksum[index] = (byte) (checksum[index] & -2);
        if (calculatedMac[index] != checksum[index]) {
            return false;
        }

        return true;
    }
}
