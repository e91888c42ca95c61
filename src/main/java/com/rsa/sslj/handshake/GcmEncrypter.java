/*
 * Encrypts TLS records with a GCM cipher and supplies the byte layouts that GcmDecrypter shares.
 * Each encryptFragments call takes the next sequence number and builds the 21-byte IV buffer: a
 * fixed prefix, the 4-byte implicit nonce, then an 8-byte explicit nonce. It writes the explicit
 * nonce to the output, then feeds the 13-byte sequence-and-header block. Finally it gathers the
 * plaintext fragments and finishes in place. A static counter gives each instance its own id,
 * which is stamped into its explicit nonces.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.ZeroizableIvParameterSpec;
import com.rsa.jsse.engine.util.ZeroizableSecretKey;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

final class GcmEncrypter extends AbstractRecordEncryptor {
   private final Cipher cipher;
   private final SecretKey key;
   private final byte[] implicitNonce = new byte[4];
   private long sequenceNumber;
   /**
    * Shared by all instances; nextInstanceId guards it with the class lock.
    */
   private static int instanceCount = 0;
   private final int instanceId;
   private final ByteBuffer headerBuffer = ByteBuffer.allocate(13);
   private final ByteBuffer aadBuffer = ByteBuffer.allocate(21);
   static final int IMPLICIT_NONCE_LENGTH = 4;
   static final int HEADER_LENGTH = 13;
   static final int TAG_LENGTH = 16;
   private static final int SEQUENCE_BYTES = 8;
   static final int AAD_LENGTH = 21;
   private static final int EXPLICIT_NONCE_LENGTH = 8;
   private static final int NONCE_SIZE = 12;
   private static final int HEADER_SIZE = 13;
   private static final int FLAG_ONE = 1;
   private final ProtocolVersion version;

   GcmEncrypter(ProtocolVersion version, Cipher cipher, SecretKey key, byte[] implicitNonce) {
      this.version = version;
      this.cipher = cipher;
      this.key = copyKey(key);

      assert implicitNonce.length == 4;

      System.arraycopy(implicitNonce, 0, this.implicitNonce, 0, 4);
      this.instanceId = nextInstanceId();
      this.sequenceNumber = 0L;
   }

   /**
    * The encoded bytes are wiped once the zeroizable key is built, so the temporary array keeps no
    * key material.
    */
   static SecretKey copyKey(SecretKey key) {
      byte[] encoded = key.getEncoded();
      ZeroizableSecretKey copy = new ZeroizableSecretKey(encoded, key.getAlgorithm());
      SensitiveDataClearer.clear(encoded);
      return copy;
   }

   // Explicit nonce: sequence number + 1 with its first byte replaced by the instance id.
   private void writeNonce(ByteBuffer bb, long sequenceNumber) {
      writeHeaderPrefix(bb, this.implicitNonce);
      int startPosition = bb.position();
      // With sequence 0 and id 3, the long 1 gives 00 00 00 00 00 00 00 01, and its first byte
      // becomes 03. Ids above 255 wrap when cast to a byte.
      bb.putLong(sequenceNumber + 1L);
      bb.put(startPosition, (byte)this.instanceId);
   }

   private void writeHeader(ByteBuffer bb, long seqNumber, int cType, int plaintextLength) {
      writeAdditionalData(bb, seqNumber, cType, this.version, plaintextLength);
   }

   static void writeAdditionalData(ByteBuffer bb, long seqNumber, int cType, ProtocolVersion version, int plaintextLength) {
      ((Buffer)bb).rewind();
      bb.putLong(seqNumber);
      bb.put((byte)cType);
      bb.putShort((short)version.getCode());
      bb.putShort((short)plaintextLength);
   }

   static void writeHeaderPrefix(ByteBuffer bb, byte[] implicitNonce) {
      ((Buffer)bb).rewind();
      bb.put((byte)16);
      bb.putLong(13L);
      bb.put(implicitNonce);
   }

   private static synchronized int nextInstanceId() {
      return ++instanceCount;
   }

   @Override
   int encryptFragments(int contentType, ByteBuffer[] src, int from, int numBuffers, ByteBuffer c) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, ShortBufferException {
      int bytesproduced = c.position();
      long currentSequenceNumber = this.sequenceNumber;
      // Advanced before any cipher work, so a call that fails still uses up its number.
      this.sequenceNumber = 1L + currentSequenceNumber;
      this.writeNonce(this.aadBuffer, currentSequenceNumber);
      ZeroizableIvParameterSpec iv = new ZeroizableIvParameterSpec(this.aadBuffer.array());
      this.cipher.init(1, this.key, iv);
      iv.clear();
      ((Buffer)this.aadBuffer).position(13);
      c.put(this.aadBuffer);
      int plaintextLength = (int)CipherBuffers.totalRemaining(src, from, numBuffers);
      this.writeHeader(this.headerBuffer, currentSequenceNumber, contentType, plaintextLength);
      ((Buffer)this.headerBuffer).rewind();
      CipherBuffers.updateInto(this.cipher, this.headerBuffer, c);
      CipherBuffers.updateGathered(this.cipher, src, from, numBuffers, c);
      CipherBuffers.doFinalInPlace(this.cipher, c);
      SensitiveDataClearer.clear(this.cipher);
      // The count includes the 8 explicit nonce bytes as well as everything the cipher wrote.
      return c.position() - bytesproduced;
   }

   @Override
   public void clear() {
      if(Debug.isVerbose()) {
         Debug.println("Clearing sensitive encrypter data");
      }

      SensitiveDataClearer.clear(this.cipher);
      SensitiveDataClearer.clear(this.key);
      SensitiveDataClearer.clear(this.implicitNonce);
      SensitiveDataClearer.clear(this.aadBuffer.array());
   }
}
