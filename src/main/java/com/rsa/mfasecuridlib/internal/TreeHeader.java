package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import shared.util.text.helper.StringUtils;

/**
 * Two-byte header built from a security level, a value and a tree type.
 */
public class TreeHeader {

    public byte[] header = {0x00, 0x00};

    /**
     * The constructor.
     *
     * @param level The security level
     * @param value The value stored in the high 4 bits of the second byte
     * @param type  The tree type
     * @throws InvalidParameterException
     */
    public TreeHeader(SecurityLevel level, int value, TypeFlag type) throws InvalidParameterException {
        // For example, a level value of 3, type TWO and value 9 give header {0x35, 0x90}. Only the
        // low 4 bits of the level and of value are kept.
        int typeInt = 0;

        if (level == null || type == null) {
            throw StringUtils.invalidParameterWithText(TAG, "constructor",
                    "data is null", "Null input", 2060);

        } else if (type == TypeFlag.ONE) {
            // Only ONE (code 2) and TWO (code 5) are accepted; any other TypeFlag throws code
            // 2060.
            typeInt = 2;

        } else if (type == TypeFlag.TWO) {
            typeInt = 5;

        } else {
            SecurIdHelper.logInfo(TAG, "constructor", "tree type is not recognized");
            throw new InvalidParameterException("Unrecognized TreeType: " + type, 2060);
        }

        // Set the top 4 bits to security level
        header[0] |= (byte)((level.getValue() << 4) & 0xF0);
        // Lowest 4 bits of the byte are the tree type code
        header[0] |= (byte)(typeInt & 0x0F);

        header[1] = (byte)(value << 4);
        header[1] &= 0xF0;
    }

    public static final String TAG = "com.rsa.mfasecuridlib.internal.t9";
}
