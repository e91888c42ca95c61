package com.rsa.mfasecuridlib.internal;

/**
 * Utility class to manipulate a series of bits.
 */
public class BitVector {

  public int size;
  public boolean[] bits;

  public BitVector(int size) {
    this.size = size;
    bits = new boolean[size];
    reset();
  }

  /**
   * Resets all bits to zero.
   */
  public void reset() {
    for (int i = 0; i < size; i++) {
      bits[i] = false;
    }
  }

  /**
   * Returns a byte[] containing a packed representation of the bits in the
   * BitVector object starting at the specified start, using the specified number of bits.
   *
   * @param start Bit in vector at which to start packing.
   * @param size  Number of bits to pack.
   * @return A byte[] containing a packed representation of the bits in the
   * BitVector object starting at the specified start, using the specified number of bits.
   */
  public byte[] packBits(int start, int size) {
    int bitPosition = 128;
    int byteSize = size / 8;

    if (size % 8 > 0) {
      byteSize++;
    }
    // Create byte array.
    byte[] intBytes = new byte[byteSize];

    // Assign bits to byte array.
    for (int byteIndex = 0, i = 0; (i < size && start < this.size); i++) {
      // Create next byte.
      if (bitPosition == 0) {
        byteIndex++;
        bitPosition = 128;
      }
      // Perform bit assignments.
      if (bits[start++]) {
        intBytes[byteIndex] += bitPosition;
      }
      // Calculate next bit position.
      bitPosition /= 2;
    }
    return intBytes;
  }

  @Override
  public String toString() {
    String result = "";

    result += (size + ": ");
    for (int i = 0; i < size; i++) {
      if ((i % 4) == 0) {
        result += " ";
      }
      result += (bits[i] ? "1" : "0");
    }
    return result;
  }
}
