/*
 * Decides how many bytes each outgoing CBC record carries: the first record takes as much as fits,
 * and a later call may cut its record down to one byte more than the previous call left over.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

final class CbcSplitCipher extends CbcRecordEncryptor {

    private final int blockSize;
    private boolean firstRecord;
    /**
     * This is not a running total. It holds what the last fragmentLimit call left unsent, which is
     * available minus toWrite.
     */
    private long bytesWritten;

    CbcSplitCipher(ProtocolVersion protocolVersion, CipherSuite2 suite,
            Cipher cipher, SecretKey key, byte[] iv, SecretKey macKey,
            boolean wantWriteMode, Provider provider, SecureRandom random)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException {
        super(protocolVersion, suite, cipher, key, iv, macKey, wantWriteMode,
                provider, random);
        this.blockSize = cipher.getBlockSize();
        firstRecord = true;
        bytesWritten = 0;
    }

    /** Returns how many of the buffers' remaining bytes go into the next record. */
    @Override
    int fragmentLimit(ByteBuffer[] buffers, int offset, int length) {
        final long available = CipherBuffers.totalRemaining(buffers, offset, length);
        final long diff = available - bytesWritten;
        int toWrite = (int) Math.min(available, getMaxFragmentSize());
        // Example with blockSize 16: a call with 100 available returns 100. A next call with 50
        // returns 1 and leaves 49. A third call with 49 returns 49.
        if (!firstRecord && (diff > 1) && (bytesWritten < blockSize - 1)) {
            toWrite = Math.min(((int) bytesWritten) + 1, getMaxFragmentSize());
        }
        firstRecord = false;
        bytesWritten = available - toWrite;
        return toWrite;
    }
}
