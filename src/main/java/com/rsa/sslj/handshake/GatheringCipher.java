/*
 * Encrypts a record's plaintext, from one buffer or from a range of a buffer array, into a
 * ciphertext buffer under a settable maximum fragment size.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

interface GatheringCipher extends ClearableKey
{
    int encryptInto(int contentType, ByteBuffer plaintext, ByteBuffer ciphertext);
    
    void setMaxFragmentSize(int maxFragmentSize);
    
    int encryptGather(int contentType, ByteBuffer[] plaintexts,
                      int start, int count, ByteBuffer ciphertext);
}
