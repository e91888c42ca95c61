package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.ZeroizableIvParameterSpec;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * Encrypts TLS records with a block cipher in CBC mode.
 */
class CbcRecordEncryptor extends AbstractRecordEncryptor
{

  /**
   * Largest supported block size, also the size of the padding table
   */
  static final int MAX_BLOCK_SIZE = 16;

  /**
   * Number of values of a one-byte padding length
   */
  static final int PADDING_TABLE_SIZE = 256;

  /** Static padding table built at startup */
  private static final byte[][] paddingTable = buildPaddingTable();

  private final ProtocolVersion protocolVersion;

  /** A CBC cipher */
  private final Cipher cipher;

  /** MAC computation data */
  private final TlsMac mac;

  /** Buffer for computed MAC value */
  private final ByteBuffer macBuffer;

  /** Random number generator for IVs in TLS 1.1 */
  private final SecureRandom random;

  /** Buffer for IV value in TLS 1.1 */
  private final ByteBuffer ivBuffer;

  CbcRecordEncryptor(
    ProtocolVersion protocolVersion,
    CipherSuite2 suite,
    Cipher cipher,
    SecretKey key,
    byte[] iv,
    SecretKey macKey,
    boolean isClient,
    Provider provider,
    SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException
  {
    this.protocolVersion = protocolVersion;
    this.cipher = cipher;
    this.mac = new TlsMacImpl(suite, macKey, provider, protocolVersion, isClient);
    this.macBuffer = ByteBuffer.allocate(mac.getMacLength());
    this.random = random;
    this.ivBuffer = ByteBuffer.allocate(cipher.getBlockSize());
    final ZeroizableIvParameterSpec params = new ZeroizableIvParameterSpec(iv);
    cipher.init(Cipher.ENCRYPT_MODE, key, params);
    params.clear();
  }

  /**
   * Returns the padding bytes that fill the given length up to a multiple of the block size.
   *
   * @param plaintextLength the length of the data to pad
   *
   * @return the padding bytes, including the padding length byte
   */
  private byte[] getPaddingBytes(int plaintextLength)
  {
    final int blockSize = cipher.getBlockSize();

    // paddingSize is between 1 and blockSize. An input that is already aligned gets a full block
    // of padding. For example, a 20-byte MAC and 100 bytes of data give 120 % 16 = 8, so 8 padding
    // bytes make 128.
    int paddingSize = blockSize - (plaintextLength % blockSize);

    // The table has MAX_BLOCK_SIZE entries, so the block size must not exceed 16.
    return paddingTable[paddingSize - 1];
  }

  /**
   * Creates a padding array of the given length, each byte holding the value {@code length - 1}.
   *
   * @param length the length of the padding, must be positive
   *
   * @return the newly created padding array
   */
  private static byte[] createPadding(int length)
  {
    byte[] padding = new byte[length];
    // Each byte holds length - 1 because the last byte counts the padding bytes before it. For
    // example, a length of 8 gives eight bytes of value 7.
    Arrays.fill(padding, (byte) (length - 1));
    return padding;
  }

  /**
   * Creates the static table of padding arrays for the lengths 1 to {@link #MAX_BLOCK_SIZE}.
   *
   * @return the newly created padding table
   */
  private static byte[][] buildPaddingTable()
  {
    byte[][] result = new byte[MAX_BLOCK_SIZE][];

    for (int i = 0; i < MAX_BLOCK_SIZE; i++)
    {
      result[i] = createPadding(i + 1);
    }
    return result;
  }

  @Override
  int encryptFragments(
    int sequence,
    ByteBuffer[] plaintexts,
    int start,
    int count,
    ByteBuffer ciphertext)
    throws ShortBufferException
  {
    // Mark where the ciphertext begins.
    final int plaintextPosition = ciphertext.position();

    // Compute the MAC over the header and the plaintext.
    final int recordLength = (int) CipherBuffers.totalRemaining(plaintexts, start, count);
    // The MAC covers the header and the plaintext, and is computed before any ciphertext is
    // produced.
    mac.updateHeader(sequence, recordLength);
    CipherBuffers.writeGathered(mac, plaintexts, start, count);

    // TLS 1.1 and greater use an explicit random IV block in front.
    if (protocolVersion.compareTo(ProtocolVersion.TLS_V1_1) >= 0)
    {
      // Each record gets a fresh random IV block, which is encrypted first. The decrypter discards
      // it.
      random.nextBytes(ivBuffer.array());
      ivBuffer.rewind();
      CipherBuffers.updateInto(cipher, ivBuffer, ciphertext);
    }

    // Encrypt the plaintext.
    CipherBuffers.updateGathered(cipher, plaintexts, start, count, ciphertext);

    // Finish the MAC and encrypt it.
    macBuffer.rewind();
    mac.appendMac(macBuffer);
    macBuffer.rewind();
    CipherBuffers.updateInto(cipher, macBuffer, ciphertext);

    // Append the padding suitable for the block size.
    final byte[] padding = getPaddingBytes(mac.getMacLength() + recordLength);
    CipherBuffers.updateBytes(cipher, padding, 0, padding.length, ciphertext);

    // The output length is the IV block, if any, plus the plaintext, the MAC and the padding.
    assert (ciphertext.position() - plaintextPosition) ==
      (protocolVersion.compareTo(ProtocolVersion.TLS_V1_1) >= 0 ? ivBuffer.capacity() : 0)
        + recordLength + mac.getMacLength() + padding.length;

    return ciphertext.position() - plaintextPosition;
  }

  /**
   * Clean internal data used by the encrypter
   */
  @Override
  public void clear()
  {
    if (Debug.isVerbose())
    {
      Debug.println("Clearing sensitive encrypter data");
    }

    // The cipher and the MAC hold key material.
    SensitiveDataClearer.clear(cipher);
    SensitiveDataClearer.clear(mac);
  }

}
