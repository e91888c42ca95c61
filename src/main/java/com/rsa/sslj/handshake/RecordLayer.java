package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

import javax.crypto.SecretKey;

/**
 * This interface defines the entities needed by a handshaker for the
 * lowest level of operation carried out by the record layer.
 *
 */


public interface RecordLayer {
    /**
     * Set the maximum fragment size that can be sent.  This constrains the
     * records sent.
     *
     * @param value The maximum fragment size.
     */

    void setMaxFragmentSize(int value);
    
    /**
     * Send the given alert with no context information.
     *
     * @param level The level of the alert to be sent.
     * @param description The description of the error.
     */
    void sendAlert(int level, int description);
    
    /**
     * Send the specified TLS record to the peer.
     *
     * @param type the content type of the record.
     * @param payload the "plaintext" payload.
     */
    void sendRecord(int type, ByteBuffer payload);
    
    /**
     * Set the protocol version to use. This call flushes the data buffered
     * for sending.
     *
     * @param version The version to be set.
     */
    void setProtocolVersion(ProtocolVersion version);
    
    /**
     * Initializes the reading crypto-context.
     *
     * @param cipherSuite Current cipher suite.
     */
    void changeReadCipher(CipherSuite2 cipherSuite, SecretKey key, byte[] nonce,
                          SecretKey hmacKey, boolean serverMode);
    
    /**
     * Queue a runnable task for later execution.
     *
     * @param toRun The task to be scheduled
     */
    void queueTask(Runnable toRun);

    /**
     * Initializes the writing crypto-context.
     *
     * @param cipherSuite Current cipher suite.
     */
    void changeWriteCipher(CipherSuite2 cipherSuite, SecretKey key, byte[] nonce,
                           SecretKey hmacKey, boolean serverMode);
    
    /**
     * Leave handshake mode.  If the flag is set, application data is
     * enabled as well.
     *
     * @param flag
     *                A flag indicating whether application data is enabled.
     */
    void setEncrypted(boolean flag);
    
    /**
     * Begin the application-data phase.  The layer uses this call to flush
     * any outstanding handshake flights and enable application data sending
     * on the connection
     */
    void beginAppDataPhase(boolean proceed);

    /**
     * Indicates if renegotiation is enabled or disabled.
     *
     * @return true if renegotiation is enabled, false if renegotiation is disabled.
     */
    boolean isRenegotiationEnabled();
}
