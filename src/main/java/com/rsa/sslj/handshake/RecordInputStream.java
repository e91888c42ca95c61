package com.rsa.sslj.handshake;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple not-buffered TLS record {@link InputStream}.
 */
final class RecordInputStream extends InputStream
{

  /** A single byte instance for implementing {@link InputStream#read()}. */
  private final byte[] singleByte = new byte[1];

  private final SslSocketIo recordLayer;

  RecordInputStream(SslSocketIo recordLayer)
  {
    this.recordLayer = recordLayer;
  }

  /**
   * Counts are answered by the record layer.
   */
  @Override
  public int available() throws IOException
  {
    return recordLayer.available();
  }

  @Override
  public void close() throws IOException
  {
    // Closing the stream closes the whole record layer.
    recordLayer.close();
  }

  /** Implements the <code>InputStream</code> interface. */
  @Override
  public synchronized int read() throws IOException
  {
    // The method is synchronized because singleByte is shared. The 0xff mask turns the signed byte
    // into 0 to 255, so a byte value of 0xff is not mistaken for -1.
    return (read(singleByte) <= 0) ? -1 : singleByte[0] & 0xff;
  }

  /** Reads directly from the record layer. */
  @Override
  public int read(byte[] b, int offset, int length) throws IOException
  {
    return recordLayer.read(b, offset, length);
  }

}
