/*
 * Record protection with no cryptography: the plaintext is copied to the output unchanged, and
 * clear has nothing to wipe because the class declares no fields.
 */
package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

final class PlaintextCodec extends AbstractRecordEncryptor {

    @Override
    int encryptBuffer(int contentType, ByteBuffer plain, ByteBuffer out) {
        int start = out.position();
        out.put(plain);
        return out.position() - start;
    }

    @Override
    public void clear() {
    }

}
