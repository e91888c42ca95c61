/*
 * Interface with prefix and suffix length queries and buffer read and write, plus the TLS record
 * content type codes 20 to 23 and a 0xFF mask.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

public interface RecordCodec {

    int CONTENT_CHANGE_CIPHER_SPEC = 20;
    int CONTENT_ALERT = 21;
    int CONTENT_HANDSHAKE = 22;
    int CONTENT_APPLICATION_DATA = 23;
    int CONTENT_TYPE_MASK = 255;

    int getPrefixLength();

    void write(ByteBuffer byteBuffer);

    int getSuffixLength();

    void read(ByteBuffer byteBuffer);

}
