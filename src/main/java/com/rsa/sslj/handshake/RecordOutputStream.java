package com.rsa.sslj.handshake;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Unbuffered OutputStream that writes straight to the TLS record layer.
 */
final class RecordOutputStream extends OutputStream
{

  /** A single byte instance for implementing {@link OutputStream#write(int)}. */
  private final byte[] singleByte = new byte[1];

  private final SslSocketIo recordLayer;

  RecordOutputStream(SslSocketIo recordLayer)
  {
    this.recordLayer = recordLayer;
  }

  @Override
  public void close() throws IOException
  {
    // Closing the stream closes the whole record layer.
    recordLayer.close();
  }

  /** Implements the <code>OutputStream</code> interface. */
  @Override
  public synchronized void write(int b) throws IOException
  {
    // The method is synchronized because singleByte is shared. Only the low 8 bits of b are
    // written.
    singleByte[0] = (byte) b;
    write(singleByte);
  }

  /** Writes directly to the record layer. */
  @Override
  public void write(byte[] b, int offset, int length) throws IOException
  {
    recordLayer.write(b, offset, length);
  }

}
