package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * Base class for TLS record encrypters. Handles gathering and fragmentation of the plaintext
 * buffers and the debug output; subclasses perform the actual record protection.
 */
abstract class AbstractRecordEncryptor implements GatheringCipher
{

  static final String ENCRYPT_ERROR_MESSAGE =
    "Could not encrypt the TLS record plaintext";

  /**
   * Maximum record fragment size. Defaults to 16384.
   */
  private int maxFragmentSize = 16384;

  /**
   * Buffer used to gather the plaintext into a single array-backed buffer. It is allocated with
   * the initial value of {@link #maxFragmentSize}.
   */
  private final ByteBuffer fragmentBuffer;

  /**
   * Temporary output buffer used when the ciphertext buffer is not array-backed.
   */
  private final ByteBuffer outputBuffer;

  /**
   * One element array for passing a single buffer to
   * {@link #encryptFragments(int, ByteBuffer[], int, int, ByteBuffer)}.
   */
  private final ByteBuffer[] singleBufferArray = new ByteBuffer[1];

  AbstractRecordEncryptor()
  {
    // fragmentBuffer keeps its capacity of 16384 for good. setMaxFragmentSize must not raise
    // maxFragmentSize above it, because limit(maxFragmentSize) in encryptCopied would then throw.
    fragmentBuffer = ByteBuffer.allocate(maxFragmentSize);
    // Room for a maximum size fragment plus the record protection overhead.
    outputBuffer = ByteBuffer.allocate(16704);
  }

  /**
   * Helper method to use in cases where the plaintext cannot be encrypted directly, to gather
   * the data in a single fragment buffer.
   */
  private int encryptCopied(
    int sequence,
    ByteBuffer[] plaintexts,
    int start,
    int count,
    ByteBuffer ciphertext)
    throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
           IllegalBlockSizeException, ShortBufferException
  {
    final ByteBuffer src;
    if ((count != 1) && (plaintexts[start].remaining() != maxFragmentSize) ||
        !CipherBuffers.allHaveArray(plaintexts, start, count))
    {
      // Coalesce the buffers into the buffer to guarantee array access.
      src = fragmentBuffer;
      // The limit caps how many bytes the gather may copy, so at most one fragment lands in the
      // buffer.
      src.limit(maxFragmentSize);
      // Together with the limit above, this has the same effect as clear(), because the buffer is
      // reused on every call.
      src.rewind();
      CipherBuffers.getGathered(plaintexts, start, count, src);
      // After the flip, src spans exactly the gathered bytes.
      src.flip();
    }
    else
    {
      // The buffer is passed on as it is and is not copied.
      src = plaintexts[start];
    }
    // Encrypt directly if the destination is array-accessible, otherwise encrypt into the
    // temporary buffer and copy the result.
    final int bytesWritten;
    // An array-backed destination can be written in place. Other destinations go through
    // outputBuffer, which fits one protected record.
    if (ciphertext.hasArray())
    {
      bytesWritten = encryptBuffer(sequence, src, ciphertext);
    }
    else
    {
      // outputBuffer is shared by every call, so it is reset before each use.
      outputBuffer.clear();
      bytesWritten = encryptBuffer(sequence, src, outputBuffer);
      outputBuffer.flip();
      // The caller must leave enough room in ciphertext for the whole protected record.
      ciphertext.put(outputBuffer);
    }
    return bytesWritten;
  }

  /**
   * Encrypts a single plaintext fragment into {@code ciphertext}.
   *
   * @param sequence the sequence number of the record to encrypt
   * @param plaintext the buffer with data to encrypt, must contain at most
   *   {@link #maxFragmentSize} bytes
   * @param ciphertext the output buffer
   *
   * @return the number of bytes that was written to {@code ciphertext}
   * @throws IllegalArgumentException if a buffer is {@code null}
   * @throws SslErrorException if the encryption fails
   */
  @Override
  final public int encryptInto(int sequence, ByteBuffer plaintext, ByteBuffer ciphertext)
  {
    // The null check runs before the assertions, so it applies even when assertions are off.
    if ((null == plaintext) || (null == ciphertext))
    {
      throw new IllegalArgumentException();
    }
    assert plaintext.remaining() <= maxFragmentSize;
    assert ciphertext.remaining() >= outputBuffer.capacity();

    if (Debug.isPlainText())
    {
      byte[] dbgPlaintext = new byte[plaintext.remaining()];
      // A slice is read so that the position of plaintext is not moved before encryption.
      plaintext.slice().get(dbgPlaintext);
      Debug.println("***ENCRYPT: Plaintext (" + dbgPlaintext.length + ")", dbgPlaintext, true);
    }

    ByteBuffer encBlocks = null;
    if (Debug.isPacket())
    {
      // The duplicate remembers where the ciphertext starts. After encryption, its limit is set to
      // the end of the bytes written.
      encBlocks = ciphertext.duplicate();
    }

    try
    {
      final int bytesWritten = encryptBuffer(sequence, plaintext, ciphertext);

      if (Debug.isPacket())
      {
        encBlocks.limit(ciphertext.position());
        byte[] ciphertextBytes = new byte[encBlocks.remaining()];
        encBlocks.get(ciphertextBytes);
        Debug.println("***ENCRYPT: Ciphertext (" + ciphertextBytes.length + ")", ciphertextBytes,
                      true);
      }
      return bytesWritten;
    }
    catch (GeneralSecurityException whoCares)
    {
      // 80: internal_error
      throw new SslErrorException(whoCares, 80);
    }
  }

  /**
   * Encrypts the given plaintext buffers. Several buffers, or a single buffer that does not hold
   * a full fragment, are first copied into the fragment buffer; a single full buffer is encrypted
   * directly. Subclasses override this to encrypt array-backed buffers.
   *
   * @param sequence the sequence number of the record
   * @param plaintexts the plaintext buffers
   * @param start the offset of the first buffer
   * @param count the number of buffers to include
   * @param ciphertext the output buffer
   *
   * @return the number of bytes that was written to {@code ciphertext}
   */
  int encryptFragments(
    int sequence,
    ByteBuffer[] plaintexts,
    int start,
    int count,
    ByteBuffer ciphertext)
    throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
           IllegalBlockSizeException, ShortBufferException
  {
    if ((count != 1) && (plaintexts[start].remaining() != maxFragmentSize))
    {
      // Several buffers or a partial buffer.
      return encryptCopied(sequence, plaintexts, start, count, ciphertext);
    }
    else
    {
      // A single buffer.
      return encryptBuffer(sequence, plaintexts[start], ciphertext);
    }
  }

  /**
   * Computes the limit to apply on the cumulative remaining bytes of the buffers from {@code
   * plaintexts[start]} up to {@code plaintexts[start+count-1]}.
   *
   * @param plaintexts a vector of buffers to gather
   * @param start index of the first buffer to read from
   * @param count number of consecutive buffers to gather
   *
   * @return the maximum number of bytes to gather into one record, here {@link #maxFragmentSize}
   */
  int fragmentLimit(ByteBuffer[] plaintexts, int start, int count)
  {
    // encryptGather calls this once per record. It is called after empty buffers have been trimmed
    // and before any buffer is cut.
    return maxFragmentSize;
  }

  /**
   * Sets the maximum fragment size.
   */
  @Override
  public void setMaxFragmentSize(int maxFragmentSize)
  {
    // The new value applies to later records only. It does not resize fragmentBuffer.
    this.maxFragmentSize = maxFragmentSize;
  }

  /**
   * Returns the current value of {@link #maxFragmentSize}
   *
   * @return {@link #maxFragmentSize}
   */
  final int getMaxFragmentSize()
  {
    return maxFragmentSize;
  }

  /**
   * Encrypts single buffer of data for a record.
   *
   * @param sequence the sequence number of the record to encrypt
   * @param plaintext the buffer with data to encrypt, must contain at most
   *   {@link #maxFragmentSize} bytes
   * @param ciphertext the output buffer
   *
   * @return the number of bytes that was written to {@code ciphertext}
   * @throws InvalidAlgorithmParameterException if the algorithm parameter used in this invocation
   *   is invalid
   * @throws InvalidKeyException if the key used in this invocation is invalid
   * @throws BadPaddingException if the input is not in padded form (only applies to some modes)
   * @throws IllegalBlockSizeException if the total input length is not a multiple of the block
   *   size where this is required
   * @throws ShortBufferException if the given output buffer {@code ciphertext} is too small to hold
   *   the result
   */
  int encryptBuffer(int sequence, ByteBuffer plaintext, ByteBuffer ciphertext)
    throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
           IllegalBlockSizeException, ShortBufferException
  {
    // The one-element array is instance state, so calls on one instance must not overlap.
    singleBufferArray[0] = plaintext;
    return encryptFragments(sequence, singleBufferArray, 0, 1, ciphertext);
  }

  /**
   * Skips empty buffers, trims the plaintext to the fragment limit and encrypts it through
   * {@link #encryptChecked(int, ByteBuffer[], int, int, ByteBuffer)}.
   */
  @Override
  final public int encryptGather(
    int sequence,
    ByteBuffer[] plaintexts,
    int start,
    int count,
    ByteBuffer ciphertext)
  {
    if ((null == plaintexts) || (count <= 0) || (start < 0) || (start >= plaintexts.length) || (null ==
                                                                                    ciphertext))
    {
      throw new IllegalArgumentException();
    }
    assert ciphertext.remaining() >= outputBuffer.capacity();

    // Skip empty buffers at the front.
    while ((count > 1) && !plaintexts[start].hasRemaining())
    {
      start++;
      count--;
    }
    // Skip empty buffers at the end.
    while ((count > 1) && !plaintexts[start + count - 1].hasRemaining())
    {
      count--;
    }
    final int fragmentLimit = fragmentLimit(plaintexts, start, count);

    long totalBytes = 0L;
    // -1 means no buffer was cut. Otherwise this holds the original limit of the cut buffer.
    int fluff = -1;
    // Take buffers until the limit is reached. For example, with a limit of 16384 and buffers of
    // 10000 and 10000, the total is 20000. The second buffer's limit drops by 3616, leaving 6384
    // bytes, and count becomes 2. Buffers after the one that reaches the limit are left out of
    // this record. If the total never reaches the limit, count stays the same.
    STACK_LOOP:
    for (int i = 0; i < count; i++)
    {
      final ByteBuffer lastBuffer = plaintexts[start + i];
      final int remaining = lastBuffer.remaining();
      totalBytes += remaining;
      if (totalBytes < fragmentLimit)
      {
        continue STACK_LOOP;
      }
      else if (totalBytes > fragmentLimit)
      {
        // Temporarily cut the last buffer so the total fits the limit; restored below.
        fluff = lastBuffer.limit();
        // The overlap is smaller than this buffer's remaining bytes, because the total before it
        // was below the limit. So the cast fits and the new limit stays above the position.
        final int fragmentOverlap = (int) (totalBytes - fragmentLimit);
        lastBuffer.limit(lastBuffer.limit() - fragmentOverlap);
      }
      // When the total equals the limit exactly, the list is shortened but no buffer is cut.
      count = i + 1;
      break STACK_LOOP;
    }

    ByteBuffer encBlocks = null;
    if (Debug.isPacket())
    {
      encBlocks = ciphertext.duplicate();
    }

    final int result;
    try
    {
      if (Debug.isPlainText())
      {
        // The debug copy reads slices, so the positions of the plaintext buffers do not move.
        ByteBuffer plaintextSlices[] = new ByteBuffer[count];
        for (int i = 0; i < count; i++)
        {
          plaintextSlices[i] = plaintexts[start + i].slice();
        }
        byte[] dbgPlaintext = new byte[(int) CipherBuffers.totalRemaining(plaintextSlices, 0,
                                                                          plaintextSlices.length)];
        CipherBuffers.getGathered(plaintextSlices, 0, count, ByteBuffer.wrap(dbgPlaintext));
        Debug.println("***ENCRYPT: Plaintext (" + dbgPlaintext.length + ")", dbgPlaintext, true);
      }

      result = encryptChecked(sequence, plaintexts, start, count, ciphertext);
    }
    catch (GeneralSecurityException whoCares)
    {
      // 80: internal_error
      throw new SslErrorException(whoCares, 80);
    }
    finally
    {
      // The cut buffer is plaintexts[start + count - 1] because count was set to i + 1. Its limit
      // is restored even when encryption throws.
      if (fluff >= 0)
      {
        plaintexts[start + count - 1].limit(fluff);
      }
    }

    if (encBlocks != null)
    {
      encBlocks.limit(ciphertext.position());
      // result is the number of bytes just written, starting at the position encBlocks was
      // duplicated from.
      byte[] ciphertextBytes = new byte[result];
      encBlocks.get(ciphertextBytes);
      Debug.println("***ENCRYPT: Ciphertext (" + ciphertextBytes.length + ")", ciphertextBytes,
                    true);
    }
    return result;
  }

  /**
   * Further record encryption conditioning. The method {@link #encryptFragments(int, ByteBuffer[],
   * int, int, ByteBuffer)} is used if the {@code plaintexts} buffers and {@code ciphertext} are
   * all array-accessible, otherwise {@link #encryptCopied(int, ByteBuffer[], int, int,
   * ByteBuffer)} is used.
   *
   * @param sequence the sequence number of the record to encrypt
   * @param plaintexts the plaintext buffers
   * @param start the offset of the first buffer to read from
   * @param count the number of buffers to read
   * @param ciphertext the output buffer
   *
   * @return the number of bytes that was written to {@code ciphertext}
   * @throws InvalidAlgorithmParameterException if the algorithm parameter used in this invocation
   *   is invalid
   * @throws InvalidKeyException if the key used in this invocation is invalid
   * @throws BadPaddingException if the input is not in padded form (only applies to some modes)
   * @throws IllegalBlockSizeException if the total input length is not a multiple of the block
   *   size where this is required
   * @throws ShortBufferException if the given output buffer {@code ciphertext} is too small to hold
   *   the result
   */
  int encryptChecked(int sequence, ByteBuffer[] plaintexts, int start, int count,
                     ByteBuffer ciphertext)
    throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
           IllegalBlockSizeException, ShortBufferException
  {
    final int cipherResult;
    // The direct path needs every plaintext buffer and the ciphertext buffer to be array-backed.
    if (CipherBuffers.allHaveArray(plaintexts, start, count) && ciphertext.hasArray())
    {
      // All buffers are array-backed: encrypt directly.
      cipherResult = encryptFragments(sequence, plaintexts, start, count, ciphertext);
    }
    else
    {
      // Go through the temporary buffers.
      cipherResult = encryptCopied(sequence, plaintexts, start, count, ciphertext);
    }
    return cipherResult;
  }

}
