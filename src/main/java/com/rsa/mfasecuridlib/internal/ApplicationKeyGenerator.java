/*
 * Derives a 16-byte application key from a 16-byte master seed, a hex serial number, a
 * SecurityLevel and a UTC time. All methods share one 16-byte working block: bytes 0–7 hold time
 * data and filler, bytes 8–13 the serial bytes, byte 14 and the high nibble of byte 15 the tree
 * header, and the low nibble of byte 15 a key index. deriveApplicationKey first gets an
 * intermediate value from PinBlockFormatter using the block and the master seed. It then writes
 * the time into the block and runs it through AesEcbCipher.encryptBlock once (TypeFlag.ONE) or in
 * a four-step chain (TypeFlag.TWO).
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.CryptoException;
import com.rsa.mfasecuridlib.exception.InvalidLengthException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import common.util.text.helpers.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.Vector;

public class ApplicationKeyGenerator {

    public static final String TAG = "com.rsa.mfasecuridlib.internal.r9";

    /**
     * Sixteen zero bytes, copied over the block and the seed to clear them.
     */
    public static final byte[] ZERO_SEED = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public byte[] block = new byte[16];

    /**
     * Holds a copy of the caller's seed, made by System.arraycopy, so later changes to the
     * caller's array do not reach it.
     */
    public byte[] masterSeed = new byte[16];

    public String serialNumber;

    /**
     * Chooses the derivation path; the no-argument constructor leaves it null, and any value other
     * than ONE or TWO ends in an exception once a date is given.
     */
    public TypeFlag treeType;

    /**
     * Both arrays start as zeros while serialNumber and treeType stay null, so seed, serial and
     * tree type must be set before deriving.
     */
    public ApplicationKeyGenerator() {
        byte[] zeroSeed = ZERO_SEED;
        System.arraycopy(zeroSeed, 0, this.block, 0, 16);
        System.arraycopy(zeroSeed, 0, this.masterSeed, 0, 16);
    }

    public ApplicationKeyGenerator(byte[] seed, String serialNumber, TypeFlag typeFlag) throws InvalidParameterException {
        this();
        setMasterSeed(seed);
        setSerialNumber(serialNumber);
        this.treeType = typeFlag;
    }

    /**
     * Low four bits of block[15], so the result is always in the range 0–15.
     */
    public final byte getKeyIndex() {
        return (byte) (this.block[15] & 15);
    }

    /**
     * Keeps the high nibble of block[15] and replaces the low one with the low four bits of
     * keyIndex; for example 0x5A with keyIndex 3 becomes 0x53, and keyIndex 17 is stored as 1.
     */
    public final void setKeyIndex(byte keyIndex) {
        byte[] block = this.block;
        block[15] = (byte) (block[15] & 240);
        block[15] = (byte) ((keyIndex & 15) | block[15]);
    }

    public final void setMasterSeed(byte[] seed) throws InvalidParameterException {
        // A null seed or any length other than 16 is rejected before anything is copied.
        if (seed == null || seed.length != 16) {
            throw StringUtils.createException(TAG, "setMasterSeed", "data is null", "Null or invalid length seed", 2060);
        }
        System.arraycopy(seed, 0, this.masterSeed, 0, 16);
    }

    public final void setSerialNumber(String serialNumber) throws InvalidParameterException {
        if (serialNumber != null) {
            this.serialNumber = serialNumber;
            // The first 6 bytes of the converted serial go into block bytes 8–13, and the
            // temporary array is zero-filled after the copy.
            byte[] hexToBytes = HexUtils.hexToBytes(serialNumber, 6, 1, 15);
            System.arraycopy(hexToBytes, 0, this.block, 8, 6);
            Arrays.fill(hexToBytes, (byte) 0);
            return;
        }
        throw StringUtils.createException(TAG, "setSerialNumber", "data is null", "Null Serial Number", 2060);
    }

    public byte[] deriveApplicationKey(Date date, SecurityLevel purpose) throws CryptoException, InvalidLengthException, InvalidParameterException {
        TreeHeader treeHeader = new TreeHeader(purpose, 1, this.treeType);
        byte[] header = treeHeader.header;
        // The header must be exactly 2 bytes: byte 0 goes to block[14] and only the high nibble of
        // byte 1 goes to block[15], so the key index nibble is kept.
        if (header == null || header.length != 2) {
            throw StringUtils.createException(TAG, "setKdfParams", "parameter is incorrect", "input invalid", 2060);
        }
        byte[] block = this.block;
        block[14] = header[0];
        block[15] = (byte) (block[15] & 15);
        block[15] = (byte) ((header[1] & 240) | block[15]);
        // Index 1 marks the first stage, and bytes 0–7 are zeroed so that no time data left by an
        // earlier call reaches it.
        setKeyIndex((byte) 1);
        System.arraycopy(ZERO_SEED, 0, this.block, 0, 8);
        Vector vector = new Vector();
        vector.add(this.block);
        // The intermediate value comes from the block, with its time bytes zero, and the master
        // seed. It is the second argument of the first encryption below. It is computed before the
        // date is checked, so a null date still does this work first.
        byte[] generateSidCResult = new PinBlockFormatter(this.serialNumber, null).generateSidCResult(vector, this.masterSeed);
        if (date != null) {
            SimpleTimeZone simpleTimeZone = IsoTime.UTC_ZONE;
            HashMap codeMap = DigitCodes.codeMap;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            simpleDateFormat.setTimeZone(simpleTimeZone);
            // With a four-digit year the UTC string has 14 digits in the order year, month, day,
            // hour, minute, second.
            String format = simpleDateFormat.format(date);
            Long.parseLong(format);
            // The shared codeMap is filled on first use, mapping each DigitCodes.digitNames entry
            // to its position in that array.
            if (DigitCodes.codeMap.size() == 0) {
                int index = 0;
                while (true) {
                    String[] digitNames = DigitCodes.digitNames;
                    if (index >= digitNames.length) {
                        break;
                    }
                    DigitCodes.codeMap.put(digitNames[index], new Byte((byte) index));
                    index++;
                }
            }
            Vector digitCodes = new Vector();
            if (format != null && format.length() > 0) {
                int length = format.length();
                int position = 0;
                while (position < length) {
                    // Each character is looked up as a one-character key; for the last position,
                    // substring(position) yields that same single character.
                    digitCodes.add((Byte) DigitCodes.codeMap.get(position < length - 1 ? format.substring(position, position + 1) : format.substring(position)));
                    position++;
                }
            }
            int size = digitCodes.size();
            // An odd count gets the code for "0" put in front so that the codes pair up.
            if (size % 2 > 0) {
                digitCodes.insertElementAt(DigitCodes.codeMap.get("0"), 0);
                size = digitCodes.size();
            }
            // Pack each pair of codes into one byte, high nibble first
            byte[] timeBytes = new byte[(size / 2)];
            for (int pair = 0; pair < timeBytes.length; pair++) {
                // For example, codes 3 and 5 give 3*16+5 = 53, which is 0x35.
                timeBytes[pair] = (byte) (((Byte) digitCodes.elementAt(pair * 2)).byteValue() * 16 + ((Byte) digitCodes.elementAt((pair * 2) + 1)).byteValue());
            }
            // Only the first 5 packed bytes are kept. From 14 digits these are the year (2 bytes),
            // month, day and hour, so minutes and seconds are dropped.
            System.arraycopy(timeBytes, 0, this.block, 0, 5);
            byte[] timeBlock = this.block;
            // Bytes 5–7 are set to the fixed value -86 on both tree types.
            timeBlock[5] = -86;
            timeBlock[6] = -86;
            timeBlock[7] = -86;
            Arrays.fill(timeBytes, (byte) 0);
            TypeFlag type = this.treeType;
            // ONE: the index goes from 1 to 2 and the full time block is encrypted once.
            if (type == TypeFlag.ONE) {
                setKeyIndex((byte) (getKeyIndex() + 1));
                return AesEcbCipher.encryptBlock(this.block, generateSidCResult);
            } else if (type == TypeFlag.TWO) {
                setKeyIndex((byte) (getKeyIndex() + 1));
                byte[] savedTime = new byte[3];
                byte[] treeBlock = this.block;
                savedTime[0] = treeBlock[2];
                savedTime[1] = treeBlock[3];
                savedTime[2] = treeBlock[4];
                treeBlock[4] = -86;
                treeBlock[3] = -86;
                treeBlock[2] = -86;
                byte[] encryptBlock = AesEcbCipher.encryptBlock(treeBlock, generateSidCResult);
                // Restore one time byte per level and chain the encryption
                for (int level = 0; level < 3; level++) {
                    // Each pass puts back one more time byte and raises the index to 3, 4 and then
                    // 5, passing the previous output as the second argument.
                    this.block[level + 2] = savedTime[level];
                    setKeyIndex((byte) (getKeyIndex() + 1));
                    encryptBlock = AesEcbCipher.encryptBlock(this.block, encryptBlock);
                }
                return encryptBlock;
            } else {
                // Reached for any treeType other than ONE or TWO, null included.
                SecurIdHelper.logWarn(TAG, "getApplicationKey", "tree type is not recognized");
                throw new InvalidParameterException(StringUtils.builderOf("Unrecognized Kdf TreeType: ").append(this.treeType).toString(), 2060);
            }
        } else {
            // A null date throws here, after the block has already been changed and the
            // intermediate value computed.
            throw StringUtils.createException(TAG, "setTime", "data is null", "Null time input", 2060);
        }
    }
}
