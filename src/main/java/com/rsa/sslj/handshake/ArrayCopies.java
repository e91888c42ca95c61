/*
 * Null-safe copy helpers: each overload returns null for null input and otherwise a new array made
 * by clone, which copies elements shallowly, so String elements are shared with the source; the
 * byte[][] overload also copies every row.
 */
package com.rsa.sslj.handshake;

public final class ArrayCopies
{
  private ArrayCopies()
  {
  }

  public static byte[] copy(byte[] array)
  {
    return array == null ? null : array.clone();
  }

  public static char[] copy(char[] array)
  {
    return array == null ? null : array.clone();
  }

  public static int[] copy(int[] array)
  {
    return array == null ? null : array.clone();
  }

  public static long[] copy(long[] array)
  {
    return array == null ? null : array.clone();
  }

  public static String[] copy(String[] array)
  {
    return array == null ? null : array.clone();
  }

  public static short[] copy(short[] array)
  {
    return array == null ? null : array.clone();
  }

  public static byte[][] copy(byte[][] arrays)
  {
    if (arrays == null)
      return null;
    // Rows are copied one by one so the result shares no row with the input; a null row stays null
    // in the copy.
    byte[][] copies = new byte[arrays.length][];
    for (int i = 0; i < arrays.length; i++)
      copies[i] = copy(arrays[i]);
    return copies;
  }
}
