/*
 * Decrypts single records with a GCM cipher, binding each one to a running sequence number.
 * decryptOne rebuilds the IV buffer from the stored implicit nonce and the explicit nonce read
 * from the record, and initialises the cipher for decryption. It then feeds the 13-byte
 * sequence-and-header block and finishes over the rest of the record. The byte layouts come from
 * GcmEncrypter's static helpers, so both classes must keep the same order.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.ZeroizableIvParameterSpec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

final class GcmDecrypter extends RecordDecrypter2 {
   private final Cipher cipher;
   private final SecretKey key;
   private final byte[] implicitNonce = new byte[4];
   /**
    * Counts records from zero. It advances on every decryptOne call, even one whose decryption
    * then fails.
    */
   private long sequenceNumber;
   private final ByteBuffer headerBuffer = ByteBuffer.allocate(13);
   private final ByteBuffer aadBuffer = ByteBuffer.allocate(21);
   private final ProtocolVersion version;

   GcmDecrypter(ProtocolVersion version, Cipher cipher, SecretKey key, byte[] implicitNonce) {
      this.version = version;
      this.cipher = cipher;
      // Keeps a private copy so that clear can wipe it without touching the caller's key.
      this.key = GcmEncrypter.copyKey(key);

      assert implicitNonce.length == 4;

      System.arraycopy(implicitNonce, 0, this.implicitNonce, 0, 4);
      this.sequenceNumber = 0L;
   }

   private void writeImplicitNonce(ByteBuffer bb) {
      GcmEncrypter.writeHeaderPrefix(bb, this.implicitNonce);
   }

   private void writeAad(ByteBuffer bb, int cType, int length) {
      GcmEncrypter.writeAdditionalData(bb, this.sequenceNumber++, cType, this.version, length);
   }

   @Override
   int decryptOne(int cType, ByteBuffer src, ByteBuffer c) throws InvalidAlgorithmParameterException, InvalidKeyException, ShortBufferException {
      int initialPosition = c.position();
      this.writeImplicitNonce(this.aadBuffer);
      // The explicit nonce at the start of the record completes the IV buffer.
      src.get(this.aadBuffer.array(), this.aadBuffer.position(), this.aadBuffer.remaining());
      ZeroizableIvParameterSpec iv = new ZeroizableIvParameterSpec(this.aadBuffer.array());
      // Mode 2 is Cipher.DECRYPT_MODE.
      this.cipher.init(2, this.key, iv);
      iv.clear();
      // The last 16 bytes are the tag. A 100-byte remainder after the explicit nonce therefore
      // holds 84 bytes of plaintext.
      int plaintextLength = src.remaining() - 16;
      this.writeAad(this.headerBuffer, cType, plaintextLength);
      ((Buffer)this.headerBuffer).rewind();
      CipherBuffers.updateInto(this.cipher, this.headerBuffer, c);

      try {
         CipherBuffers.doFinalInto(this.cipher, src, c);
      } catch (GeneralSecurityException e) {
         throw new SslErrorException("Could not decrypt the TLS record ciphertext", e, 20);
      } finally {
         // Runs on success and on failure.
         SensitiveDataClearer.clear(this.cipher);
      }

      return c.position() - initialPosition;
   }

   @Override
   public void clear() {
      if(Debug.isVerbose()) {
         Debug.println("Clearing sensitive decrypter data");
      }

      SensitiveDataClearer.clear(this.cipher);
      SensitiveDataClearer.clear(this.key);
      SensitiveDataClearer.clear(this.implicitNonce);
      SensitiveDataClearer.clear(this.aadBuffer.array());
   }
}
