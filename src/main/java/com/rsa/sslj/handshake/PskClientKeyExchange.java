package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;

/**
 * Handshake PSK ClientKeyExchange message. This class implements the
 * functionality specified in RFC 4279 and transmits an optional
 * "psk identity" in the message.
 */
public class PskClientKeyExchange extends KeyExchangeBase {

  /*
   RFC 4279 PSK ClientKeyExchange message structure:

   struct {
     opaque identity;
   } ClientKeyExchange;
  */

  /** Identity of the client. */
  private byte[] clientId = null;

  /**
   * For JSSE internal use only.
   */
  PskClientKeyExchange() {}

  /**
   * Create a ClientKeyExchange message for PSK. The parameter includes the
   * client id used by the client.
   *
   * @param id
   *   Client ID according to RFC 4279. Sent to the server in byte array form.
   */
  PskClientKeyExchange(byte[] id) {
    clientId = id;
    // The length includes the two-byte prefix that writeVector16 adds. A null id throws here. The
    // no-arg constructor leaves clientId null, and write then sends only the header.
    setLength(clientId.length + 2);
  }



  @Override
  public void write(ByteBuffer bb) {
    writeHeader(bb);
    if (clientId != null) {
      MessageCodec.writeVector16(bb, clientId);
    }
  }



  @Override
  public void debugPrint(boolean read) {
    if (Debug.isVerbose()) {
      if (read) {
        Debug.println("***READ ClientKeyExchange PSK");
        Debug.println("Client ID", clientId, true);
      } else {
        Debug.println("***WRITE ClientKeyExchange PSK");
        Debug.println("Client ID", clientId, true);
      }
    }
  }



  /**
   * Builds the premaster secret for PSK: a 16-bit vector of zero bytes as
   * long as the pre-shared key, followed by the pre-shared key as a 16-bit
   * vector.
   *
   * @param psk
   *   The value of the pre-shared key.
   * @return 
   *   Array containing both encoded vectors.
   */
  byte[] encodeIdentity(byte[] psk) {
    // create 16bit vectors to represent values of size psk.length (plus a 16 bit other)
    ByteBuffer zz = ByteBuffer.allocate(psk.length * 2 + 4);
    // write the first 16 bit vectors as bytes of zero 
    byte[] zeroes = new byte[psk.length];
    // Example: a 3-byte psk gives 2+3+2+3 = 10 bytes, which is exactly psk.length*2+4. The buffer
    // ends up full, so array() holds only the encoded data.
    MessageCodec.writeVector16(zz, zeroes);
    // write the same for the second one - only difference is the next one was
    // 0's, and this is the PSK.
    MessageCodec.writeVector16(zz, psk);
    // return encoded version of 16 bit vectors
    return zz.array();
  }



  @Override
  public void read(ByteBuffer bb) {
    readHeader(bb);
    // A zero-length body means no identity was sent, so clientId keeps its previous value.
    if (getPrefixLength() > 0) {
      clientId = MessageCodec.readVector16(bb);
    }
    debugPrint(true);
  }

 
  /**
   * Gets the client id set by this message.
   *
   * @return 
   *   an array containing the bytes of the client id.
   */
  byte[] getClientId() {
    return clientId;
  }

}
