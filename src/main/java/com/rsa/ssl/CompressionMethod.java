/*
 * Contract for block compression: each block call reads length bytes from input at inOff and
 * writes into output at outOff.
 */
package com.rsa.ssl;

public abstract interface CompressionMethod
{
  public abstract int decompressBlock(byte[] input, int inOff, int length, byte[] output, int outOff);

  public abstract int compressBlock(byte[] input, int inOff, int length, byte[] output, int outOff);

  /**
   * Size queries take the same input span as their matching block method.
   */
  public abstract int getDecompressedBufferSize(byte[] input, int inOff, int length);

  public abstract int getCompressedBufferSize(byte[] input, int inOff, int length);

  public abstract int getID(int paramInt);

  public abstract String getCompressionMethodName();
}
