/*
 * Overwrites arrays with zeros by copying from fixed zero blocks through System.arraycopy, in
 * chunks no longer than the block for that element type. Null arrays are ignored by every
 * overload, and the byte[][] form clears each row in place while leaving the outer array's
 * references untouched.
 */
package com.rsa.sslj.handshake;

public final class ArrayZeroizer
{
  /**
   * These blocks are only ever read as copy sources, so they stay all zero and can be shared by
   * every call.
   */
  private static final byte[] ZEROS_BYTES = new byte[1024];
  private static final short[] ZEROS_SHORTS = new short[512];
  private static final int[] ZEROS_INTS = new int[256];
  private static final long[] ZEROS_LONGS = new long[128];
  private static final char[] ZEROS_CHARS = new char[1024];

  private ArrayZeroizer()
  {
  }

  public static void zeroize(byte[] bytes)
  {
    if (bytes == null)
      return;
    zeroize(bytes, 0, bytes.length);
  }

  // end is an exclusive index, not a length
  public static void zeroize(byte[] bytes, int start, int end)
  {
    if (bytes == null)
      return;
    // Loops until the range is covered; with start >= end nothing is written. Example: zeroizing
    // 2500 bytes copies chunks of 1024, 1024 and 452. Indices outside the array make
    // System.arraycopy throw IndexOutOfBoundsException.
    while (end - start > 0)
    {
      int count = Math.min(ZEROS_BYTES.length, end - start);
      System.arraycopy(ZEROS_BYTES, 0, bytes, start, count);
      start += count;
    }
  }

  public static void zeroize(char[] chars)
  {
    if (chars == null)
      return;
    int offset = 0;
    while (chars.length - offset > 0)
    {
      // Same chunking as the byte version, at most 1024 chars per copy.
      int count = Math.min(ZEROS_CHARS.length, chars.length - offset);
      System.arraycopy(ZEROS_CHARS, 0, chars, offset, count);
      offset += count;
    }
  }

  public static void zeroize(int[] ints)
  {
    if (ints == null)
      return;
    int offset = 0;
    while (ints.length - offset > 0)
    {
      int count = Math.min(ZEROS_INTS.length, ints.length - offset);
      System.arraycopy(ZEROS_INTS, 0, ints, offset, count);
      offset += count;
    }
  }

  public static void zeroize(long[] longs)
  {
    if (longs == null)
      return;
    int offset = 0;
    while (longs.length - offset > 0)
    {
      int count = Math.min(ZEROS_LONGS.length, longs.length - offset);
      System.arraycopy(ZEROS_LONGS, 0, longs, offset, count);
      offset += count;
    }
  }

  public static void zeroize(short[] shorts)
  {
    if (shorts == null)
      return;
    int offset = 0;
    while (shorts.length - offset > 0)
    {
      int count = Math.min(ZEROS_SHORTS.length, shorts.length - offset);
      System.arraycopy(ZEROS_SHORTS, 0, shorts, offset, count);
      offset += count;
    }
  }

  public static void zeroize(byte[][] arrays)
  {
    if (arrays == null)
      return;
    // Null rows are skipped because the single-array overload returns on null.
    for (int i = 0; i < arrays.length; i++)
      zeroize(arrays[i]);
  }
}
