/*
 * Represents ServerHelloDone, a handshake message with an empty body: writing emits only the
 * header with length 0, and reading only consumes the header.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;

public class ServerHelloDone extends HandshakeMessage {
    ServerHelloDone() {
    }

    @Override
    public void write(ByteBuffer writeBuffer) {
        this.setLength(0);
        this.writeHeader(writeBuffer);
    }

    @Override
    public void read(ByteBuffer readBuffer) {
        this.readHeader(readBuffer);
        this.debugPrint(true);
    }

    @Override
    public int getMessageType() {
        // 14 is the TLS handshake type for server_hello_done.
        return 14;
    }

    @Override
    public void debugPrint(boolean read) {
        if (Debug.isVerbose()) {
            Debug.println((read ? "***READ " : "***WRITE ") + "ServerHelloDone");
        }

    }
}
