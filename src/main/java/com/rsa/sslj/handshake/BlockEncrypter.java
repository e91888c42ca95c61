/*
 * Turns a gathered plaintext fragment into a record body. It copies the data to the output and
 * appends a MAC from a TlsMac engine built from the suite, key, version and side. clear wipes that
 * engine's sensitive state.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.SecretKey;

final class BlockEncrypter extends AbstractRecordEncryptor {

    private final TlsMac engine;

    BlockEncrypter(ProtocolVersion version, CipherSuite2 suite, SecretKey key, boolean isServer, Provider provider)
            throws InvalidKeyException, NoSuchAlgorithmException {
        engine = new TlsMacImpl(suite, key, provider, version, isServer);
    }

    @Override
    int encryptFragments(int contentType, ByteBuffer[] buffers, int offset, int length, ByteBuffer out) {
        // Remembers where this record starts, so the returned count covers both the data and the
        // MAC.
        int start = out.position();
        int total = (int) CipherBuffers.totalRemaining(buffers, offset, length);

        // The MAC header takes the content type and the total plaintext length, so the length is
        // summed across all buffers before any data is fed in.
        engine.updateHeader(contentType, total);

        CipherBuffers.writeGathered(engine, buffers, offset, length);

        int written = CipherBuffers.getGathered(buffers, offset, length, out);
        assert (written == total);

        // The MAC goes after the copied data, and the assertion checks that the output grew by
        // exactly the data length plus getMacLength().
        engine.appendMac(out);
        assert (out.position() - start == written + engine.getMacLength());

        return out.position() - start;
    }

    @Override
    public void clear() {
        if (Debug.isVerbose()) {
            Debug.println("Clearing sensitive encrypter data");
        }
        SensitiveDataClearer.clear(engine);
    }

}
