package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

/**
 * Decrypts one ciphertext record into a range of plaintext buffers, or into one buffer.
 */
interface ScatteringCipher extends ClearableKey
{
    int decryptInto(int contentType, ByteBuffer src, ByteBuffer[] dsts,
                             int offset, int length);
    
    void setMaxRecordLength(int recordLength);
    
    int decryptInto(int contentType, ByteBuffer src, ByteBuffer dst);
}
