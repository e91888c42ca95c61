/*
 * Static byte helpers: hex rendering, big-endian writing and reading of integers, BigInteger to
 * unsigned bytes, concatenation and object-to-string arrays. Only toStrings checks for null; bad
 * offsets fail with the usual array exceptions.
 */
package com.rsa.sslj.handshake;

import java.math.BigInteger;

public abstract class ByteUtils2
{
  public static String toHex(byte[] bytes)
  {
    return toHex(bytes, 0, bytes.length);
  }

  public static String toHex(byte[] bytes, int offset, int length)
  {
    char[] hexChars = new char[length * 2];
    for (int i = 0; i < length; i++)
    {
      // The byte is sign-extended to int before the shift, so the mask is what keeps the high
      // nibble in 0..15; forDigit yields lowercase, so 0xAF becomes "af".
      hexChars[(i * 2)] = Character.forDigit(bytes[(i + offset)] >>> 4 & 0xF, 16);
      hexChars[(i * 2 + 1)] = Character.forDigit(bytes[(i + offset)] & 0xF, 16);
    }
    return new String(hexChars);
  }

  public static void writeLong(long value, byte[] bytes, int offset)
  {
    // Writes eight bytes most significant first; offset+8 must fit in the array. Example: 0x0102
    // gives six zero bytes then 01 02.
    bytes[offset] = ((byte)(int)(value >> 56));
    bytes[(offset + 1)] = ((byte)(int)(value >> 48));
    bytes[(offset + 2)] = ((byte)(int)(value >> 40));
    bytes[(offset + 3)] = ((byte)(int)(value >> 32));
    bytes[(offset + 4)] = ((byte)(int)(value >> 24));
    bytes[(offset + 5)] = ((byte)(int)(value >> 16));
    bytes[(offset + 6)] = ((byte)(int)(value >> 8));
    bytes[(offset + 7)] = ((byte)(int)value);
  }

  public static byte[] toUnsignedBytes(BigInteger value)
  {
    byte[] signedBytes = value.toByteArray();
    // toByteArray adds a 0x00 sign byte when the magnitude's top bit is set: 255 gives {00, FF},
    // stripped here to {FF}. Zero stays {00}.
    if (signedBytes[0] != 0)
      return signedBytes;
    if (signedBytes.length == 1)
      return signedBytes;
    // drop the leading sign byte
    byte[] unsignedBytes = new byte[signedBytes.length - 1];
    System.arraycopy(signedBytes, 1, unsignedBytes, 0, unsignedBytes.length);
    return unsignedBytes;
  }

  public static byte[] concat(byte[] first, byte[] second)
  {
    int firstLength = first.length;
    int secondLength = second.length;
    byte[] result = new byte[firstLength + secondLength];
    System.arraycopy(first, 0, result, 0, firstLength);
    System.arraycopy(second, 0, result, firstLength, secondLength);
    return result;
  }

  public static String[] toStrings(Object[] objects)
  {
    if (objects == null)
      return null;
    String[] strings = new String[objects.length];
    for (int i = 0; i < objects.length; i++)
      strings[i] = objects[i].toString();
    return strings;
  }

  public static int readIntAt(byte[] bytes, int offset, int length)
  {
    int value = 0;
    // Big-endian: {01, 02} gives 1*256+2 = 258. Lengths over four shift the earliest bytes out of
    // the int.
    for (int i = 0; i < length; i++)
      value = (value << 8) + (bytes[(i + offset)] & 0xFF);
    return value;
  }

  public static Integer toInteger(byte[] bytes)
  {
    return new Integer(readIntAt(bytes, 0, bytes.length));
  }

  public static int readInt(byte[] bytes)
  {
    return readIntAt(bytes, 0, bytes.length);
  }
}
