package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.ZeroizableIvParameterSpec;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * Decrypts TLS records protected with a block cipher in CBC mode.
 */
final class CbcRecordDecryptor extends RecordDecrypter2
{

  /**
   * Record header length: 1 byte for type, 2 bytes for version, 2 bytes for length
   */
  private static final int SHORT_HEADER_LENGTH = 1 + 2 + 2;

  /** Sequence number length, 8 bytes */
  private static final int SEQUENCE_NUMBER_LENGTH = 8;

  /** Extra bytes added to the MAC input length when counting MAC blocks. */
  private static final int HASH_PADDING_LENGTH = 9;

  /**
   * MAC input prefix: 8 bytes sequence number, 5 bytes short header
   */
  private static final int PREFIX_LENGTH = SEQUENCE_NUMBER_LENGTH + SHORT_HEADER_LENGTH;

  /** Dummy padding array to avoid timing attacks */
  private static final byte[] DUMMY_PADDING = buildDummyPadding();

  private final ProtocolVersion protocolVersion;

  /** A CBC cipher */
  private final Cipher cipher;

  /** MAC computation data */
  private final TlsMac mac;

  /** Receives the decrypted explicit IV block, which is discarded. */
  private final byte[] blockBuffer;

  CbcRecordDecryptor(
    ProtocolVersion protocolVersion,
    CipherSuite2 suite,
    Cipher cipher,
    SecretKey key,
    byte[] iv,
    SecretKey macKey,
    boolean isClient,
    Provider provider)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException
  {
    this.protocolVersion = protocolVersion;
    this.cipher = cipher;
    this.mac = new TlsMacImpl(suite, macKey, provider, protocolVersion, isClient);
    this.blockBuffer = new byte[this.cipher.getBlockSize()];
    final ZeroizableIvParameterSpec params = new ZeroizableIvParameterSpec(iv);
    cipher.init(Cipher.DECRYPT_MODE, key, params);
    params.clear();
  }

  /**
   * Retrieves the padding length byte of a TLS plaintext record, which is its last byte.
   *
   * @param buffer the buffer containing the padded plaintext
   *
   * @return the padding length, 0-255
   */
  private static int getPaddingLength(ByteBuffer buffer)
  {
    // out's position is just past the decrypted bytes, so the padding length byte is the one
    // before it.
    return buffer.get(buffer.position() - 1) & 0xFF;
  }

  /**
   * Checks whether all bytes in the given byte array from the given offset up to the given length
   * have values equal to the given length. Every byte is examined.
   *
   * @param bytes the array with padded data
   * @param offset the offset where to check padding, must be non negative
   * @param paddingLength the encrypter reported padding length
   *
   * @return {@code true} if the padding is valid or the protocol is older than TLS 1.0
   */
  private boolean checkPadding(byte[] bytes, int offset, int paddingLength)
  {
    // Count all mismatches to make the time constant.
    int mismatches = 0;
    for (int i = 0; i < paddingLength; i++)
    {
      final byte padByte = bytes[offset + i];
      if ((padByte & 0xFF) != paddingLength)
      {
        mismatches++;
      }
    }
    // Before TLS 1.0 the padding contents are not checked, only its length.
    return (protocolVersion.compareTo(ProtocolVersion.TLS_V1) < 0) || (mismatches == 0);
  }

  /**
   * Constructs a dummy array used for extra padding checks and extra MAC updates, so that the
   * timing does not depend on the padding.
   */
  private static byte[] buildDummyPadding()
  {
    // There are 256 entries, enough for the largest check of 255 bytes.
    byte[] dummy = new byte[256];
    for (int i = 0; i < dummy.length; i++)
    {
      // Mix up the order of the values a bit
      dummy[i] = (byte) ((i + 13) % 256);
    }
    return dummy;
  }

  /**
   * Decrypts one record, checks its padding and verifies its MAC.
   *
   * @param sequence the sequence number of the record
   * @param in the ciphertext bytes
   * @param out the plaintext bytes
   *
   * @return the number of content bytes that was written to {@code out}
   * @throws SslErrorException if the record is malformed or its padding is bad
   * @throws ShortBufferException if the output buffer was too short
   */
  @Override
  int decryptOne(int sequence, ByteBuffer in, ByteBuffer out) throws ShortBufferException
  {
    // The ciphertext must be at least one block long and hold the MAC and padding length byte.
    final int blockSize = cipher.getBlockSize();
    final int macLength = mac.getMacLength();
    final int macBlockSize = mac.getBlockSize();
    // For example, with a block size of 16 and a 20-byte MAC the minimum is max(16, 21) = 21. TLS
    // 1.1 raises it to 37, so the smallest block-aligned record is 48 bytes.
    int plaintextLimit = Math.max(blockSize, macLength + 1);
    assert plaintextLimit > 0;
    if (protocolVersion.compareTo(ProtocolVersion.TLS_V1_1) >= 0)
    {
      // One more block in TLS 1.1 and greater.
      plaintextLimit += blockSize;
    }
    if (!in.hasRemaining() || (in.remaining() < plaintextLimit))
    {
      // 20: bad_record_mac
      throw new SslErrorException(
        "Record ciphertext length is less than required minimum.", 20);
    }
    // For CBC mode, the ciphertext must be block-aligned.
    if (in.remaining() % blockSize != 0)
    {
      throw new SslErrorException("Record ciphertext length is not a multiple of the block size.",
                                  20);
    }
    // Check for TLS 1.1+, the first block is the IV.
    if (protocolVersion.compareTo(ProtocolVersion.TLS_V1_1) >= 0)
    {
      // Decrypt the explicit IV block and discard the result.
      final int ivLength =
        cipher.update(
          in.array(), in.position() + in.arrayOffset(), blockSize, this.blockBuffer);
      assert ivLength == blockSize;

      // in.array() above requires in to be array-backed. Skipping the block keeps the IV out of
      // the plaintext.
      in.position(in.position() + blockSize);
      // The IV block is not written to out, so the plaintext minimum drops by one block.
      plaintextLimit -= blockSize;
    }

    final int plaintextsStart = out.position();

    // out must be array-backed, because its array is read for the padding and MAC checks.
    CipherBuffers.updateInto(cipher, in, out);
    final int plaintextLength = out.position() - plaintextsStart;

    if ((plaintextLength < plaintextLimit) || (plaintextLength % blockSize != 0))
    {
      throw new SslErrorException(
        "Record plaintext length is smaller than required minimum.", 20);
    }
    // Check padding and get the plaintext size.
    final int paddingLength = getPaddingLength(out);
    // This is the padding bytes plus the MAC plus the length byte. For example, 7 + 20 + 1 = 28.
    final int paddedSize = paddingLength + macLength + 1;
    final boolean badPadding;
    if (paddedSize > plaintextLength)
    {
      // When the padding length does not fit, 255 dummy bytes are checked instead and the padding
      // is rejected for every protocol version.
      checkPadding(DUMMY_PADDING, 0, DUMMY_PADDING.length - 1);
      badPadding = true;
    }
    else
    {
      // Every padding byte is checked to keep the execution time independent of the padding.
      final byte[] plaintextArray = out.array();
      final int plaintextPos = out.position() + out.arrayOffset();
      // The real padding and the dummy bytes always add up to 255 checks. For example, a padding
      // length of 7 gives 7 real and 248 dummy checks.
      badPadding =
        !checkPadding(plaintextArray, plaintextPos - 1 - paddingLength, paddingLength);

      // Check the remaining dummy bytes, so the total number of checked bytes is constant.
      checkPadding(DUMMY_PADDING, 0, DUMMY_PADDING.length - 1 - paddingLength);
    }

    // With bad padding, the MAC is still computed over everything but the MAC bytes.
    final int contentLength;
    if (badPadding)
    {
      // With bad padding, the content is treated as having no padding, so a MAC is still computed
      // and verified.
      contentLength = plaintextLength - macLength;
    }
    else
    {
      contentLength = plaintextLength - paddedSize;
    }

    // Compute the MAC. Check against the received MAC.
    mac.updateHeader(sequence, contentLength);
    mac.update(out.array(), out.arrayOffset() + plaintextsStart, contentLength);

    // Find out where the MAC starts. Count the MAC blocks with and without the padding, so the
    // MAC work can be equalized.
    final int macStartOffset = (out.arrayOffset() + plaintextsStart) + contentLength;
    // For example, with 64-byte MAC blocks and 100 content bytes, 100 + 13 + 9 = 122 gives 2
    // blocks. With 7 bytes of padding, 122 + 8 = 130 gives 3 blocks, so 64 extra dummy bytes are
    // fed to the MAC.
    final int innerMessageBytes = contentLength + PREFIX_LENGTH + HASH_PADDING_LENGTH;
    final int firstBlockUpdates = (innerMessageBytes + macBlockSize - 1) / macBlockSize;
    final int lastBlockUpdates =
      (innerMessageBytes + paddingLength + 1 + macBlockSize - 1) / macBlockSize;
    try
    {
      // The finally block makes the extra updates whether or not verification throws.
      mac.verifyMac(out.array(), macStartOffset);
    }
    finally
    {
      if (!badPadding)
      {
        // To mask timing differences, extra MAC updates are made for the block difference.
        final int extraUpdateBlocks = Math.abs(lastBlockUpdates - firstBlockUpdates);
        if (extraUpdateBlocks != 0)
        {
          final int updatesInBytes = extraUpdateBlocks * macBlockSize;
          // The extra MAC input is capped at the 256 bytes of the dummy array.
          final int copied = Math.min(updatesInBytes, DUMMY_PADDING.length);
          mac.update(DUMMY_PADDING, 0, copied);
        }
      }
    }

    if (badPadding)
    {
      throw new SslErrorException("Bad padding", 20);
    }

    // The position moves back to the end of the content, so the MAC and padding are no longer in
    // the written part of out.
    out.position(plaintextsStart + contentLength);
    return contentLength;
  }

  /**
   * Clean internal data used by the decrypter
   */
  @Override
  public void clear()
  {
    if (Debug.isVerbose())
    {
      Debug.println("Clearing sensitive decrypter data");
    }

    // The MAC and the cipher hold key material.
    SensitiveDataClearer.clear(mac);
    SensitiveDataClearer.clear(cipher);
  }
}
