/*
 * Routes decryption of one TLS record into one or several destination buffers, leaving the cipher
 * work to a subclass's decryptOne. Both public decryptInto entry points validate their arguments,
 * can log ciphertext and plaintext, and call decryptDispatch. decryptDispatch uses decryptBuffered
 * when the source or any destination lacks a backing array, and otherwise uses decryptSelect.
 * decryptSelect also uses decryptBuffered when several destinations are given and the first holds
 * under 16704 bytes. The scratch buffers and singleBufferArray are reused on every call, so an
 * instance keeps mutable state between calls.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.ShortBufferException;

abstract class RecordDecrypter2 implements ScatteringCipher {
   static final String DECRYPT_ERROR_MESSAGE = "Could not decrypt the TLS record ciphertext";
   /**
    * Current size of both scratch buffers; setMaxRecordLength only ever raises it.
    */
   private int bufferSize = 16704;
   private ByteBuffer scratchBuffer;
   private ByteBuffer outputBuffer;
   /**
    * One-slot array reused to pass a single destination to the array-based methods.
    */
   private final ByteBuffer[] singleBufferArray;

   // Copies into array-backed scratch buffers when the source or destinations cannot be used directly.
   private int decryptBuffered(int cType, ByteBuffer src, ByteBuffer[] c, int to, int numBuffers) throws InvalidAlgorithmParameterException, InvalidKeyException, ShortBufferException {
      if(!src.hasArray()) {
         ByteBuffer tmp = this.scratchBuffer;
         ((Buffer)tmp).clear();
         // Consumes src, so its position ends at its limit whether or not decryption succeeds.
         tmp.put(src);
         ((Buffer)tmp).flip();
         src = tmp;
      }

      int result;
      // Decrypts into outputBuffer and then spreads the result across the destinations when the
      // first may be too small or any lacks an array. Otherwise the first destination receives the
      // plaintext directly.
      if(numBuffers != 1 && c[to].remaining() < 16704 || !CipherBuffers.allHaveArray(c, to, numBuffers)) {
         ((Buffer)this.outputBuffer).clear();
         result = this.decryptOne(cType, src, this.outputBuffer);
         ((Buffer)this.outputBuffer).flip();
         CipherBuffers.putScattered(this.outputBuffer, c, to, numBuffers);
      } else {
         result = this.decryptOne(cType, src, c[to]);
      }

      return result;
   }

   int decryptOne(int cType, ByteBuffer src, ByteBuffer c) throws InvalidAlgorithmParameterException, InvalidKeyException, ShortBufferException {
      // Subclasses that do the actual decryption override this. The base version only wraps c and
      // passes it to decryptSelect.
      this.singleBufferArray[0] = c;
      return this.decryptSelect(cType, src, this.singleBufferArray, 0, 1);
   }

   @Override
   public final int decryptInto(int cType, ByteBuffer src, ByteBuffer[] c, int to, int numBuffers) {
      // Rejects null buffers, no destinations, and a range that does not fit within c.
      if(src != null && c != null && numBuffers > 0 && to >= 0 && to <= c.length - numBuffers) {
         assert src.remaining() <= 16704;

         // Skips leading destinations that have no room. For example, with to at 0, three buffers
         // and the first one full, the call continues with to at 1 and two buffers.
         while(numBuffers > 0 && !c[to].hasRemaining()) {
            ++to;
            --numBuffers;
         }

         if(numBuffers == 0) {
            throw new IllegalArgumentException("destination buffer has no remaining bytes.");
         } else {
            // Drops trailing full destinations but always keeps at least one.
            while(numBuffers > 1 && !c[to + numBuffers - 1].hasRemaining()) {
               --numBuffers;
            }

            assert CipherBuffers.totalRemaining(c, to, numBuffers) >= 16704L;

            byte[] originalPlaintext;
            if(Debug.isPacket()) {
               originalPlaintext = new byte[src.remaining()];
               src.slice().get(originalPlaintext);
               Debug.println("***DECRYPT: Ciphertext (" + originalPlaintext.length + ")", originalPlaintext, true);
            }

            ByteBuffer[] duplicates = null;
            // Duplicates taken before decryption record each destination's starting position. Once
            // their limits are set to the new positions, they span exactly the bytes written.
            if(Debug.isPlainText()) {
               duplicates = new ByteBuffer[numBuffers];

               for(int i = 0; i < numBuffers; ++i) {
                  duplicates[i] = c[i + to].duplicate();
               }
            }

            int produced;
            try {
               produced = this.decryptDispatch(cType, src, c, to, numBuffers);
            } catch (GeneralSecurityException e) {
               // Checked cipher errors are rethrown unchecked as SslErrorException.
               throw new SslErrorException(e, 80);
            }

            if(Debug.isPlainText()) {
               for(int i = 0; i < numBuffers; ++i) {
                  ((Buffer)duplicates[i]).limit(c[i + to].position());
               }

               originalPlaintext = new byte[produced];
               CipherBuffers.getGathered(duplicates, 0, numBuffers, ByteBuffer.wrap(originalPlaintext));
               Debug.println(new StringBuilder("***DECRYPT: Plaintext (").append(originalPlaintext.length).append(")").toString(), originalPlaintext, true);
            }

            return produced;
         }
      } else {
         // Also reached when to is negative or when to plus numBuffers exceeds c.length.
         throw new IllegalArgumentException();
      }
   }

   @Override
   public void setMaxRecordLength(int inputRecordLength) {
      // For example, a length of 16384 gives 16704, which does not exceed the initial size, so
      // nothing is reallocated. A length of 20000 gives 20320 and replaces both buffers.
      int required = inputRecordLength + 320;
      if(required > this.bufferSize) {
         this.bufferSize = required;
         this.scratchBuffer = ByteBuffer.allocate(required);
         this.outputBuffer = ByteBuffer.allocate(required);
      }

   }

   @Override
   public final int decryptInto(int cType, ByteBuffer src, ByteBuffer dest) {
      if(src != null && dest != null) {
         assert src.remaining() <= 16704;

         assert dest.remaining() >= 16704;

         byte[] originalPlaintext;
         if(Debug.isPacket()) {
            originalPlaintext = new byte[src.remaining()];
            src.slice().get(originalPlaintext);
            Debug.println("***DECRYPT: Ciphertext (" + originalPlaintext.length + ")", originalPlaintext, true);
         }

         ByteBuffer duplicate = null;
         if(Debug.isPlainText()) {
            duplicate = dest.duplicate();
         }

         int produced;
         try {
            // The shared one-slot array carries dest through the multi-buffer path.
            this.singleBufferArray[0] = dest;
            produced = this.decryptDispatch(cType, src, this.singleBufferArray, 0, 1);
         } catch (GeneralSecurityException e) {
            throw new SslErrorException(e, 80);
         }

         if(Debug.isPlainText()) {
            ((Buffer)duplicate).limit(dest.position());
            originalPlaintext = new byte[duplicate.remaining()];
            duplicate.get(originalPlaintext);
            Debug.println("***DECRYPT: Plaintext (" + originalPlaintext.length + ")", originalPlaintext, true);
         }

         return produced;
      } else {
         throw new IllegalArgumentException();
      }
   }

   int decryptDispatch(int cType, ByteBuffer src, ByteBuffer[] c, int from, int numBuffers) throws InvalidAlgorithmParameterException, InvalidKeyException, ShortBufferException {
      return !src.hasArray() || !CipherBuffers.allHaveArray(c, from, numBuffers)?this.decryptBuffered(cType, src, c, from, numBuffers):this.decryptSelect(cType, src, c, from, numBuffers);
   }

   int decryptSelect(int cType, ByteBuffer src, ByteBuffer[] c, int from, int numBuffers) throws InvalidAlgorithmParameterException, InvalidKeyException, ShortBufferException {
      return numBuffers != 1 && c[from].remaining() < 16704?this.decryptBuffered(cType, src, c, from, numBuffers):this.decryptOne(cType, src, c[from]);
   }

   /**
    * Both scratch buffers start at 16704 bytes.
    */
   RecordDecrypter2() {
      this.scratchBuffer = ByteBuffer.allocate(this.bufferSize);
      this.outputBuffer = ByteBuffer.allocate(this.bufferSize);
      this.singleBufferArray = new ByteBuffer[1];
   }
}
