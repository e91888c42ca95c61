package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

/**
 * Read side before the first ChangeCipherSpec: records carry plaintext, which is copied as it is.
 */
final class PlaintextDecrypter implements ScatteringCipher {

    @Override
    public int decryptInto(int contentType, ByteBuffer src, ByteBuffer[] dsts, int offset, int length) {
        return CipherBuffers.putScattered(src, dsts, offset, length);
    }

    @Override
    public void setMaxRecordLength(int inputRecordLength) {
    }

    @Override
    public int decryptInto(int contentType, ByteBuffer src, ByteBuffer dst) {
        int start = dst.position();
        dst.put(src);
        return dst.position() - start;
    }

    @Override
    public void clear() {
    }
}
