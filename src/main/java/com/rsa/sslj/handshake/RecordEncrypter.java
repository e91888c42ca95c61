/*
 * Encrypts one record built from a run of buffers: a MAC is computed over a header and the
 * plaintext, the plaintext is encrypted into dst, then the MAC itself is encrypted and appended.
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

final class RecordEncrypter
  extends AbstractRecordEncryptor
{
  private final Cipher cipher;
  private final TlsMac mac;
  private final ByteBuffer macBuffer;
  
  RecordEncrypter(ProtocolVersion version, CipherSuite2 suite, Cipher cipher, SecretKey cipherKey, SecretKey macKey, boolean isClient, Provider provider)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    this.cipher = cipher;
    // Mode 1 is Cipher.ENCRYPT_MODE.
    this.cipher.init(1, cipherKey);
    this.mac = new TlsMacImpl(suite, macKey, provider, version, isClient);
    // Sized once to the MAC length and reused for every record.
    this.macBuffer = ByteBuffer.allocate(this.mac.getMacLength());
  }
  
  @Override
  int encryptFragments(int seqNum, ByteBuffer[] record, int offset, int length, ByteBuffer dst)
    throws ShortBufferException
  {
    int start = dst.position();
    int remaining = (int)CipherBuffers.totalRemaining(record, offset, length);
    this.mac.updateHeader(seqNum, remaining);
    // The MAC is taken over the plaintext, so it is fed the buffers before they are encrypted.
    CipherBuffers.writeGathered(this.mac, record, offset, length);
    CipherBuffers.updateGathered(this.cipher, record, offset, length, dst);
    ((Buffer) this.macBuffer).rewind();
    this.mac.appendMac(this.macBuffer);
    ((Buffer) this.macBuffer).rewind();
    CipherBuffers.updateInto(this.cipher, this.macBuffer, dst);
    // Output grows by exactly the plaintext plus the MAC length, e.g. 100 bytes and a 20-byte MAC
    // give 120.
    assert dst.position() - start == remaining + this.mac.getMacLength();
    return dst.position() - start;
  }
  
  @Override
  public void clear()
  {
    if (Debug.isVerbose()) {
      Debug.println("Clearing sensitive encrypter data");
    }
    SensitiveDataClearer.clear(this.cipher);
    SensitiveDataClearer.clear(this.mac);
  }
}
