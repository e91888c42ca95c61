/*
 * Encodes and decodes the ServerHello handshake message. The sending constructor copies the
 * version, random, session id and suite bytes, encodes the extensions once and sets the body
 * length. write then emits them after the header, and read parses the same layout back. The
 * 32-byte random is kept in clientRandom and the session id in serverRandom, both inherited from
 * HelloMessage.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.ArrayCopies;
import com.rsa.jsse.engine.util.Debug;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

public class ServerHello extends HelloMessage {
    /**
     * The raw 16-bit version code, for example 0x0303 for TLS 1.2.
     */
    private int protocolVersion;
    private byte[] cipherSuiteBytes;
    /**
     * The pre-encoded extension block without its 2-byte length; null when there are no
     * extensions.
     */
    private byte[] extensionBytes;

    ServerHello() {
    }

    /**
     * The body length counts 2 version bytes, 32 random bytes and 1 session id length byte (35 in
     * all), then the session id, 2 suite bytes, 1 compression byte and the extensions. Example: a
     * 32-byte id and no extensions give 35 + 32 + 2 + 1 + 0 = 70.
     */
    ServerHello(int protocolVersion, byte[] sessionId, byte[] cipherSuiteBytes, List extensions, byte[] random) {
        this.protocolVersion = protocolVersion;
        this.clientRandom = ArrayCopies.copy(random);
        this.serverRandom = ArrayCopies.copy(sessionId);
        this.cipherSuiteBytes = ArrayCopies.copy(cipherSuiteBytes);
        int extensionsLength = this.encodeExtensions(extensions);
        this.setLength(35 + sessionId.length + 2 + 1 + extensionsLength);
    }

    /**
     * Sums each extension's total length, writes all of them into one buffer, and returns the
     * bytes written plus 2 for the length prefix that write adds; for example, extensions of 5 and
     * 9 bytes give 16. No extensions, or nothing written, return 0 and leave extensionBytes null.
     */
    private int encodeExtensions(List extensions) {
        if (extensions != null && extensions.size() > 0) {
            int extensionsBufferLength = 0;
            for (HelloExtension extension : (List<HelloExtension>) extensions) {
                extensionsBufferLength += extension.getTotalLength();
            }

            ByteBuffer writeBuffer = ByteBuffer.allocate(extensionsBufferLength);
            for (HelloExtension extension : (List<HelloExtension>) extensions) {
                extension.write(writeBuffer);
            }

            int extensionLength = writeBuffer.position();
            if (extensionLength == 0) {
                return 0;
            } else {
                ((Buffer) writeBuffer).rewind();
                this.extensionBytes = writeBuffer.array();
                return extensionLength + 2;
            }
        } else {
            return 0;
        }
    }

    @Override
    public void write(ByteBuffer writeBuffer) {
        this.writeHeader(writeBuffer);
        MessageCodec.writeUint16(writeBuffer, this.protocolVersion);
        writeBuffer.put(this.clientRandom, 0, this.clientRandom.length);
        writeBuffer.put((byte)this.serverRandom.length);
        writeBuffer.put(this.serverRandom, 0, this.serverRandom.length);
        writeBuffer.put(this.cipherSuiteBytes, 0, this.cipherSuiteBytes.length);
        // Compression method 0, meaning none.
        writeBuffer.put((byte)0);
        if (this.extensionBytes != null) {
            MessageCodec.writeVector16(writeBuffer, this.extensionBytes);
        }

    }

    /**
     * Reads a fixed 32-byte random, a session id whose length comes from one unsigned byte (0 to
     * 255), 2 suite bytes and the compression byte. Extensions are parsed only if bytes remain.
     */
    @Override
    public void read(ByteBuffer readBuffer) {
        this.readHeader(readBuffer);
        this.protocolVersion = MessageCodec.readUint16(readBuffer);
        this.clientRandom = new byte[32];
        readBuffer.get(this.clientRandom, 0, 32);
        int sessionIDLength = readBuffer.get() & 0xFF;
        this.serverRandom = new byte[sessionIDLength];
        readBuffer.get(this.serverRandom, 0, sessionIDLength);
        this.cipherSuiteBytes = new byte[2];
        readBuffer.get(this.cipherSuiteBytes, 0, this.cipherSuiteBytes.length);
        // compression method
        readBuffer.get();
        if (readBuffer.hasRemaining()) {
            this.parseExtensions(readBuffer);
        }

        this.debugPrint(true);
    }

    @Override
    public int getMessageType() {
        // 2 is the TLS handshake type for server_hello.
        return 2;
    }

    public int getProtocolVersion() {
        return this.protocolVersion;
    }

    @Override
    public void debugPrint(boolean read) {
        if (Debug.isVerbose()) {
            Debug.println((read ? "***READ " : "***WRITE ") + "ServerHello");
            Debug.println("ProtocolVersion: " + ProtocolVersion.fromCode(this.protocolVersion));
            Debug.println("Server Random", this.clientRandom, true);
            Debug.println("Session ID", this.serverRandom, true);
            Debug.println("Cipher Suite: " + CipherSuite2.getById(this.cipherSuiteBytes).getName());
            if (this.extensionBytes != null) {
                Debug.println("Extensions", this.extensionBytes, true);
            }
        }

    }

    byte[] getCipherSuiteBytes() {
        return this.cipherSuiteBytes;
    }
}
