package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

/**
 * Decrypts from a range of ciphertext buffers into one plaintext buffer.
 */
interface ScatteringCipher extends ClearableKey
{
    int decryptInto(int ctBufsize, ByteBuffer ptBuf, ByteBuffer[] ctBuf,
                             int startPos, int endPos);
    
    void setSequence(int sequence);
    
    int encryptInto(int ptBufSize, ByteBuffer ptBuf, ByteBuffer ctBuf);
}
