/*
 * Per-record MAC for the record layer: updateHeader starts a record and advances the sequence
 * number, update feeds content, and computeMac or appendMac produces the tag while verifyMac,
 * verifyMacInBuffer or macRecord check one.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

interface TlsMac extends ClearableKey
{
    public static final int MAC_PAD_ONE = 0x30, MAC_PAD_TWO = 0x0a;
    
    void updateHeader(int contentType, int length);
    
    void macRecord(int contentType, ByteBuffer content);
    
    void update(ByteBuffer input);
    
    void computeMac(byte[] buffer, int offset);
    
    void update(byte[] input, int offset, int length);
    
    int getBlockSize();
    
    void appendMac(ByteBuffer buffer);
    
    void verifyMac(byte[] buffer, int offset);
    
    int getMacLength();
    
    void verifyMacInBuffer(ByteBuffer buffer);
}
