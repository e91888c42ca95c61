package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

/**
 * Encrypts a range of plaintext buffers into one ciphertext buffer.
 */
interface GatheringCipher extends ClearableKey
{
    int decryptInto(int ctBufsize, ByteBuffer ctBuf, ByteBuffer ptBuf);
    
    void setSequence(int sequence);
    
    int encryptGather(int ptBufferNumFields, ByteBuffer[] ptBufferFields,
                      int startPos, int endPos, ByteBuffer ctBufferField);
}
