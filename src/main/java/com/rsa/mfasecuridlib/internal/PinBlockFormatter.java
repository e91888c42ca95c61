/*
 * Builds 16-byte input blocks from a PIN string or a SID payload and chains them through AES into
 * a single MAC-style result. The constructor left-pads pinData with zeros to at least 12
 * characters and sets the hour format to UTC. createPinBlocks or createTimeBlock then produce
 * blocks, and generateSidCResult derives a subkey from the key and chains the blocks CBC-style.
 * Instances keep mutable fields that generateSidCResult overwrites, and SimpleDateFormat is not
 * thread-safe, so one instance should serve one thread at a time.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.CryptoException;
import com.rsa.mfasecuridlib.exception.InvalidLengthException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import common.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * Builds PIN and time blocks and computes the SID-C result over them.
 */
public class PinBlockFormatter {

    public static final String TAG = "com.rsa.mfasecuridlib.internal.aa";
    /**
     * An all-zero buffer, used both as the AES input for the subkey and to overwrite temporary
     * signatures. Any cipherKey passed in must be no longer than 512 bytes, or the copies from it
     * throw.
     */
    public static final byte[] ZERO_BLOCK = new byte[512];

    static {
        Arrays.fill(ZERO_BLOCK, (byte) 0);
    }

    /**
     * HH00 forces the minutes to 00, so 14:37 on any day ends in "1400".
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHH00");
    public String pinData;
    public String sidData;
    /**
     * When set, pinBytes takes precedence over sidData as the payload in createPinBlocks; this
     * class never assigns it.
     */
    public byte[] pinBytes;
    /**
     * Copy of the chain value after the second-to-last block, set whenever there are at least 2
     * blocks; a one-block call leaves the previous value.
     */
    public byte[] lastSignature;
    /**
     * The 16-byte truncation of the derived subkey from the last generateSidCResult call, distinct
     * from the cipherKey parameter used for encryption.
     */
    public byte[] cipherKey;

    public PinBlockFormatter(String pinData, String sidData) {
        this.pinData = pinData;
        this.sidData = sidData;
        this.timeFormat.setTimeZone(IsoTime.UTC_ZONE);
        // After padding, createPinBlocks and createTimeBlock always see at least 12 characters;
        // pinData must not be null, because padPinData calls length() on it.
        this.padPinData();
    }

    public Vector<byte[]> createPinBlocks() throws InvalidParameterException {

        Vector<byte[]> blocks = new Vector<byte[]>();

        if (pinData == null || pinData.length() == 0) {
            throw StringUtils.createInvalidParameterException(TAG, "createPinBlocks", "data is invalid",
                    "invalid data to create PIN block", 2060);
        }

        // Uses the multi-block (double-spaced) layout whenever a non-empty SID string or pinBytes
        // is present, otherwise one PIN block. A SID of only spaces trims to zero bytes and yields
        // one block with length 0.
        if ((this.sidData != null && this.sidData.length() > 0)
                || (pinBytes != null && pinBytes.length > 0)) {
            // Double-Spaced

            byte[] sidBytes;

            if (this.pinBytes != null) {
                sidBytes = this.pinBytes;
            } else {
                sidBytes = SecurIdHelper.stringToUtf8Bytes(this.sidData.trim());
            }

            // Payloads over 12 bytes are split into 12-byte chunks, one 16-byte block each: 4
            // header bytes, then up to 12 data bytes.
            if (sidBytes.length > 12) {
                // There may be more than one block

                int sidBytesLength = sidBytes.length;
                // Ceiling division: 25 bytes give (24/12)+1 = 3 blocks, and 24 bytes give
                // (23/12)+1 = 2.
                int blockNum = ((sidBytesLength - 1) / 12) + 1;

                byte byteOffset = 0; // a pointer into the currentByte block
                byte blockSeqNum = 1;

                int blockCur = 0;
                while (blockCur < blockNum) {
                    int sidBytesCur = blockCur * 12;
                    byte[] currentBytes = new byte[16];
                    // byteOffset is 0 here, so this fill zeroes the block and any unused tail
                    // bytes stay 0.
                    Arrays.fill(currentBytes, byteOffset);

                    currentBytes[byteOffset++] = (byte) 0xc2;

                    int bytesUsedInBlock = 12;
                    // The increment here also advances the loop, after sidBytesCur was taken from
                    // the old value. Only the last block can be short: for 25 bytes, blocks 1 and
                    // 2 carry 12 bytes and block 3 carries 25 % 12 = 1 byte, recorded as 8 bits.
                    if (++blockCur == blockNum && (sidBytesLength % 12) != 0) {
                        bytesUsedInBlock = (sidBytesLength % 12);
                    }
                    int bitsUsedInBlock = bytesUsedInBlock * 8;
                    // Header byte 1 holds the data length in bits (96 for a full block), byte 2
                    // the 1-based sequence number and byte 3 the total block count, each cast to a
                    // byte.
                    currentBytes[byteOffset++] = (byte) bitsUsedInBlock;
                    currentBytes[byteOffset++] = blockSeqNum++;
                    currentBytes[byteOffset++] = (byte) blockNum;
                    System.arraycopy(sidBytes, sidBytesCur, currentBytes, byteOffset, bitsUsedInBlock / 8);

                    byteOffset = 0;
                    blocks.addElement(currentBytes);
                }
            } else {
                // Only need one block

                byte[] currentBytes = new byte[16];
                byte byteOffset = 0;
                Arrays.fill(currentBytes, byteOffset);

                currentBytes[byteOffset++] = (byte) 0xc2;
                // With a single block, the sequence and count bytes stay 0; a 5-byte SID, for
                // example, gives header c2 28 00 00 followed by the 5 bytes.
                currentBytes[byteOffset++] = (byte) (sidBytes.length * 8);
                currentBytes[byteOffset++] = 0;
                currentBytes[byteOffset++] = 0;
                System.arraycopy(sidBytes, 0, currentBytes, byteOffset, sidBytes.length);

                blocks.addElement(currentBytes);
            }
        } else {
            // Single-Spaced

            byte[] currentBytes = new byte[16];
            byte byteOffset = 0; // a pointer into the currentByte block

            Arrays.fill(currentBytes, byteOffset);

            // Type | Length | Value

            currentBytes[byteOffset++] = (byte) 0xcf; // pin
            // 0x60 is 96, which is 12 bytes expressed in bits, as in the other branch.
            currentBytes[byteOffset++] = (byte) 0x60; // length of 12
            currentBytes[byteOffset++] = 0;
            currentBytes[byteOffset++] = 0;

            String paddedPin = new String(this.pinData);
            int paddedLength = paddedPin.length();
            // Only the last 8 digits are kept. Because the constructor pads to at least 12, this
            // always trims: "000000111234" keeps "00111234".
            if(paddedLength > 8) {
                paddedPin = paddedPin.substring (paddedLength - 8);
            }
            // The result is copied whole after the 4 header bytes, so it must be at most 12 bytes
            // to fit the 16-byte block.
            byte[] pinBytes = HexUtils.hexToBytes( paddedPin, 12, 1, 15);

            System.arraycopy(pinBytes, 0, currentBytes, byteOffset, pinBytes
                    .length);

            blocks.addElement(currentBytes);
        }
        return (blocks);
    }

    public byte[] createTimeBlock(Date changeTime, int nextPIN)
            throws InvalidParameterException {
        byte[] returnedVal = null;

        // 65535 is the largest value that fits the two bytes written below.
        if (changeTime == null || this.pinData == null || this.pinData.length() <= 0
                || nextPIN > 65535) {
            throw StringUtils.createInvalidParameterException(TAG, "createTimeBlock",
                    "data is invalid", "invalid data to create Time block",
                    2060);
        }

        returnedVal = new byte[16];
        byte[] timeBytes = HexUtils.hexToBytes(
                this.timeFormat.format(changeTime), 6, 0, 0);

        // Splits nextPIN into two bytes, high byte first; for example, 1000 gives 3 and 232 (0x03,
        // 0xE8).
        byte highBit = (byte) (nextPIN / 256), lowBit = (byte) (nextPIN % 256);
        byte[] nextPinBits = { highBit, lowBit };

        byte[] pinBytes = HexUtils.hexToBytes(this.pinData, 6, 1, 15);

        // The copies place the time, then the two nextPIN bytes, then the PIN bytes. Bytes 14 and
        // 15 are set afterwards and overwrite anything copied there.
        System.arraycopy(timeBytes, 0, returnedVal, 0, timeBytes.length);
        System.arraycopy(nextPinBits, 0, returnedVal, timeBytes.length, 2);
        System.arraycopy(pinBytes, 0, returnedVal, timeBytes.length + 2,
                pinBytes.length);
        returnedVal[14] = 4;
        returnedVal[15] = 0;

        return returnedVal;
    }

    public byte[] generateSidCResult(Vector<byte[]> blocks, byte[] cipherKey)
            throws CryptoException, InvalidLengthException, InvalidParameterException {
        byte[] sidcBytes = null;
        byte[] constantBit;
        byte[] lowerBits;

        if (blocks.size() <= 0 || cipherKey == null || cipherKey.length <= 0) {
            throw StringUtils.createInvalidParameterException(TAG, "generateSidCResult", "data is invalid",
                    "invalid input data to generate SID-C result", 2060);
        }

        // Generate C-constant

        byte[] initialBlock = new byte[cipherKey.length];
        System.arraycopy(ZERO_BLOCK, 0, initialBlock, 0, initialBlock.length);

        constantBit = AesUtil.encryptAes(initialBlock, cipherKey);
        if (constantBit == null || constantBit.length <= 0) {
            throw StringUtils.createInvalidParameterException(AesUtil.TAG, "modShift", "data is invalid",
                    "invalid input param to modShift", 2060);
        }
        lowerBits = new byte[constantBit.length];

        int hiBit = 0;
        // Shifts the whole array left by one bit, from the last byte to the first, carrying each
        // byte's top bit into the next lower-index byte; 0x80 0x01 becomes 0x00 0x02 with a carry
        // out. If the first byte's top bit falls off, CMAC_CONSTANT is XORed in, the doubling step
        // CMAC uses to derive subkeys.
        for (int k = (constantBit.length - 1); k >= 0; k--) {
            lowerBits[k] = (byte) (constantBit[k] << 1);
            if (1 == hiBit) {
                // The shift left the low bit at 0, so the increment sets it to the carried bit.
                lowerBits[k]++;
            }
            if (constantBit[k] < 0) {
                hiBit = 1;
            } else {
                hiBit = 0;
            }
        }
        if (1 == hiBit) {
            lowerBits = AesUtil.xorBytes(lowerBits, AesUtil.CMAC_CONSTANT);
        }

        // Truncated C
        this.cipherKey = new byte[16];

        // This copy needs lowerBits to be at least 16 bytes, so the AES output must be at least
        // one block long.
        System.arraycopy(lowerBits, 0, this.cipherKey, 0, 16);

        for (int i = 0; i < blocks.size(); i++) {
            byte[] currentBytes = blocks.elementAt(i);

            // With one block, chaining from a zero start gives AES(block XOR subkey).
            if (blocks.size() - 1 == 0) {
                // There is only one block, so just use C1
                byte[] keyCipher = AesUtil.xorBytes(currentBytes, lowerBits);
                initialBlock = new byte[cipherKey.length];
                System.arraycopy(ZERO_BLOCK, 0, initialBlock, 0, initialBlock.length);
                sidcBytes = updateSignature(initialBlock, keyCipher, cipherKey);
            } else if (blocks.size() - 1 == i) {

                // This is the last block

                byte[] keyCipher = AesUtil.xorBytes(currentBytes, lowerBits);
                sidcBytes = updateSignature(sidcBytes, keyCipher, cipherKey);
            } else if (i == 0) {

                // This is the first block

                sidcBytes = AesUtil.encryptAes(currentBytes, cipherKey);
                if (i == blocks.size() - 2) {
                    // This is a second to last signature

                    this.lastSignature = new byte[sidcBytes.length];

                    System.arraycopy(sidcBytes, 0, this.lastSignature, 0,
                            sidcBytes.length);
                }
            } else {

                // This is a middle block

                if (i == blocks.size() - 2) {
                    // This is a second to last signature

                    sidcBytes = updateSignature(sidcBytes, currentBytes, cipherKey);
                    // A copy is kept because the next updateSignature call changes sidcBytes in
                    // place.
                    this.lastSignature = new byte[sidcBytes.length];

                    System.arraycopy(sidcBytes, 0, this.lastSignature, 0, sidcBytes.length);
                } else {
                    sidcBytes = updateSignature(sidcBytes, currentBytes, cipherKey);
                }
            }
        }
        return (sidcBytes);
    }

    /**
     * Computes AES(thisSignature XOR block) and writes it back into thisSignature, so the caller's
     * array is changed in place and returned; the new ciphertext array is then zeroed. The
     * ciphertext must not be longer than thisSignature.
     */
    public final byte[] updateSignature(byte[] thisSignature, byte[] block, byte[] key)
            throws CryptoException, InvalidLengthException, InvalidParameterException {
        byte[] updatedSignature;

        if (thisSignature == null || thisSignature.length <= 0 || key.length <= 0 ||
                block == null || block.length <= 0) {
            throw StringUtils.createInvalidParameterException(TAG, "updateSignature", "data is invalid",
                    "invalid input data for updateSignature", 2060);
        }
        updatedSignature = AesUtil.encryptAes(AesUtil.xorBytes(thisSignature, block), key);
        System.arraycopy(updatedSignature, 0, thisSignature, 0, updatedSignature.length);
        System.arraycopy(ZERO_BLOCK, 0, updatedSignature, 0, updatedSignature.length);

        return (thisSignature);
    }

    /**
     * Fixes the pin code to add 0's, if any.
     * For example, if the pin is passed as a String parameter "111234" then
     * this function converts the pin to "000000111234"
     */
    public final void padPinData() {
        // Values of 12 or more characters are left as they are; nothing is trimmed here.
        while (pinData.length() < 12) {
            pinData = "0" + pinData;
        }
    }
}
