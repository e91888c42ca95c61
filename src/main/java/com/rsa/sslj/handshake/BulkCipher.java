/*
 * Fixed set of cipher descriptors, each holding a JCE transformation string, key and IV lengths in
 * bytes, and an effective strength in bits; the private constructor means only these constants
 * exist.
 */
package com.rsa.sslj.handshake;

public final class BulkCipher
{
  public static final BulkCipher AES_128_GCM = new BulkCipher("AES/GCM/NoPadding", 16, 4, 128);
  public static final BulkCipher AES_256_GCM = new BulkCipher("AES/GCM/NoPadding", 32, 4, 256);
  public static final BulkCipher RC4_128 = new BulkCipher("RC4", 16, 0, 128);
  /**
   * getName returns null for this constant and every size is zero.
   */
  public static final BulkCipher NULL_CIPHER = new BulkCipher(null, 0, 0, 0);
  public static final BulkCipher TRIPLE_DES_CBC = new BulkCipher("DESede/CBC/NoPadding", 24, 8, 112);
  public static final BulkCipher AES_128_CBC = new BulkCipher("AES/CBC/NoPadding", 16, 16, 128);
  public static final BulkCipher AES_256_CBC = new BulkCipher("AES/CBC/NoPadding", 32, 16, 256);
  public static final BulkCipher DES_CBC = new BulkCipher("DES/CBC/NoPadding", 8, 8, 56);
  public static final BulkCipher RC2_CBC = new BulkCipher("RC2/CBC/NoPadding", 16, 8, 40);
  private String name;
  private int keySize;
  private int ivSize;
  /**
   * Can be less than keySize times eight: DES has 8 bytes giving 56, triple DES 24 bytes giving
   * 112, RC2 16 bytes giving 40.
   */
  private int effectiveBits;
  
  private BulkCipher(String name, int keySize, int ivSize, int effectiveBits)
  {
    this.name = name;
    this.keySize = keySize;
    this.ivSize = ivSize;
    this.effectiveBits = effectiveBits;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public int getKeySize()
  {
    return this.keySize;
  }
  
  public int getIvSize()
  {
    return this.ivSize;
  }
  
  public int getEffectiveBits()
  {
    return this.effectiveBits;
  }
}
