/*
 * Sends a fixed point-formats extension and checks the peer's one: write and getData both use the
 * same six-byte static array, and parse accepts received data only if some byte in it is zero.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

public final class EcPointFormatsExtension implements HelloExtension {
    // @formatter:off
    private static final byte[] FORMAT_BYTES = new byte[] {
            0, 11,
                0, 2, // length
                    1, // length of the list
                    0  // uncompressed
    };
    // @formatter:on



    @Override
    public void write(ByteBuffer buffer) {
        buffer.put(FORMAT_BYTES);
    }



    @Override
    public void parse(byte[] data) {
        // List of supported point formats sent by the peer. Check for the
        // "uncompressed" format.
        for (int i = 0; i < data.length; ++i) {
            if (data[i] == 0) {
                return;
            }
        }
        // Reached when no byte is zero, empty data included; code 50 is also what
        // EllipticCurvesExtension.parse raises for an odd-length list.
        throw new SslErrorException(50);
    }



    public boolean isSupported() {
        return true;
    }



    @Override
    public byte[] getData() {
        return FORMAT_BYTES;
    }



    @Override
    public ExtensionType getType() {
        return ExtensionType.EC_POINT_FORMATS;
    }



    @Override
    public int getDataLength() {
        return FORMAT_BYTES.length;
    }



    @Override
    public int getTotalLength() {
        return FORMAT_BYTES.length;
    }

}
