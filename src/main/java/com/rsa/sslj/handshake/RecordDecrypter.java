/*
 * Decrypts one record fragment whose plaintext is followed by a MAC: the whole fragment goes
 * through the cipher into dst, the MAC is recomputed over a header and the plaintext, then checked
 * against the decrypted trailing bytes.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

final class RecordDecrypter
  extends RecordDecrypter2
{
  private final Cipher cipher;
  private final TlsMac mac;
  
  RecordDecrypter(ProtocolVersion version, CipherSuite2 suite, Cipher cipher, SecretKey cipherKey, SecretKey macKey, boolean isClient, Provider provider)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    this.cipher = cipher;
    // Mode 2 is Cipher.DECRYPT_MODE; the cipher passed in is reinitialized here with the key.
    this.cipher.init(2, cipherKey);
    this.mac = new TlsMacImpl(suite, macKey, provider, version, isClient);
  }
  
  @Override
  int decryptOne(int seqNum, ByteBuffer src, ByteBuffer dst)
    throws ShortBufferException
  {
    // Plaintext length leaves out the trailing MAC: a 36-byte fragment with a 20-byte MAC gives
    // 16.
    int remaining = src.remaining() - this.mac.getMacLength();
    if (remaining < 0) {
      throw new SslErrorException("TLSCiphertext fragment smaller than mac size.", 20);
    }
    int dstPos = dst.position();
    CipherBuffers.updateInto(this.cipher, src, dst);
    this.mac.updateHeader(seqNum, remaining);
    // dst must be array-backed, since the plaintext is read straight from its backing array.
    this.mac.update(dst.array(), dst.arrayOffset() + dstPos, remaining);
    ((Buffer) dst).position(dstPos + remaining);
    this.mac.verifyMac(dst.array(), dst.arrayOffset() + dst.position());
    return remaining;
  }
  
  @Override
  public void clear()
  {
    if (Debug.isVerbose()) {
      Debug.println("Clearing sensitive decrypter data");
    }
    SensitiveDataClearer.clear(this.cipher);
    SensitiveDataClearer.clear(this.mac);
  }
}
