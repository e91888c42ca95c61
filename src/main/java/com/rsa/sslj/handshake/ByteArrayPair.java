/*
 * Holds two byte arrays as a value pair, cloning both on construction so later changes to the
 * caller's arrays don't reach it; equality and hash code are derived from the two ByteArrayWrapper
 * objects.
 */
package com.rsa.sslj.handshake;

public class ByteArrayPair
{
  private com.rsa.jsse.engine.util.ByteArrayWrapper first;
  private com.rsa.jsse.engine.util.ByteArrayWrapper second;

  public ByteArrayPair(byte[] firstBytes, byte[] secondBytes)
  {
    // A null argument fails here with NullPointerException from clone.
    this.first = new com.rsa.jsse.engine.util.ByteArrayWrapper(firstBytes.clone());
    this.second = new com.rsa.jsse.engine.util.ByteArrayWrapper(secondBytes.clone());
  }

  public byte[] getFirst()
  {
    return this.first.getBytes();
  }

  public byte[] getSecond()
  {
    return this.second.getBytes();
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof ByteArrayPair))
      return false;
    ByteArrayPair pair = (ByteArrayPair)other;
    return (pair.first.equals(this.first)) && (pair.second.equals(this.second));
  }

  @Override
  public int hashCode()
  {
    // Swapped halves hash the same; equals still tells them apart because it compares first with
    // first and second with second.
    return this.first.hashCode() + this.second.hashCode();
  }
}
