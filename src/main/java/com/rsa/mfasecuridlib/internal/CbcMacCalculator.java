package com.rsa.mfasecuridlib.internal;

/**
 * Calculates a 16-byte MAC of an arbitrary message with a block cipher
 * that is keyed with each message block in turn.
 */

@Deprecated
public class CbcMacCalculator {

    private static final int SIZE_OF_BLOCK = 16;

    public AesEcbCipher2 cipher = new AesEcbCipher2();

    public CbcMacCalculator() {
    }

    @Deprecated
    public byte[] calculateMac(byte[] message) {

        // Generate the length block
        int lengthInBits = 8 * message.length;
        byte[] lengthBlock = new byte[SIZE_OF_BLOCK];

        for (int i = 0; i < SIZE_OF_BLOCK; i++)
            lengthBlock[i] = (byte) 0;
        int index = SIZE_OF_BLOCK - 1;

        while (lengthInBits > 0) {
            lengthBlock[index--] = (byte) (lengthInBits & 0xFF);
            lengthInBits = lengthInBits >> 8;
        }

        // Create a padded message that is an odd number of blocks long
        int padding;
        int paddedMessageLength;
        int remainder = message.length % SIZE_OF_BLOCK;
        int wholeBlocks = (message.length - remainder) / SIZE_OF_BLOCK;

        if (remainder > 0)
            if ((wholeBlocks % 2) == 1)
                padding = 1 * SIZE_OF_BLOCK + SIZE_OF_BLOCK;
            else
                padding = 0 * SIZE_OF_BLOCK + SIZE_OF_BLOCK;
        else if ((wholeBlocks % 2) == 1)
            padding = 0 * SIZE_OF_BLOCK;
        else
            padding = 0 * SIZE_OF_BLOCK + SIZE_OF_BLOCK;

        paddedMessageLength = wholeBlocks * SIZE_OF_BLOCK + padding + SIZE_OF_BLOCK;

        byte[] paddedMessage = new byte[paddedMessageLength];
        System.arraycopy(message, 0, paddedMessage, 0, message.length);
        System.arraycopy(lengthBlock, 0, paddedMessage,
                paddedMessageLength - SIZE_OF_BLOCK, SIZE_OF_BLOCK);

        // First pass to calculate an initial value.
        // This is actually calculated over the padded message
        // plus the length block.
        byte[] iv1 = encryptBlocks(paddedMessage);

        // Second pass to calculate the actual MAC - calculated
        // over the padded message plus the initial value (iv1)
        byte[] combinedDataAndMAC = new byte[paddedMessageLength + SIZE_OF_BLOCK];
        System.arraycopy(paddedMessage, 0, combinedDataAndMAC, 0,
                paddedMessageLength);
        System.arraycopy(iv1, 0, combinedDataAndMAC, paddedMessageLength,
                SIZE_OF_BLOCK);

        byte[] iv2 = encryptBlocks(combinedDataAndMAC);

        return iv2;
    }

    public final byte[] encryptBlocks(byte[] paddedData) {
        int offset = 0;
        byte[] iv = new byte[SIZE_OF_BLOCK];
        byte[] mac = new byte[SIZE_OF_BLOCK];
        for (int i = 0; i < SIZE_OF_BLOCK; i++)
            iv[i] = (byte) -1;

        while (offset < paddedData.length) {
            cipher = new AesEcbCipher2();
            cipher.init(paddedData, offset);

            cipher.encrypt(iv, mac);

            for (int i = 0; i < SIZE_OF_BLOCK; i++)
                iv[i] ^= mac[i];

            offset += SIZE_OF_BLOCK;
        }
        return iv;
    }
}
