package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;

/**
 * This class implements the ChangeCipherSpecMessage message.
 */
public class ChangeCipherSpecMessage implements RecordCodec {

    /**
     * Constructs this message.
     */
    public ChangeCipherSpecMessage() {
    }

    /**
     * Get the length of the prefix portion of this message.
     * @return length of prefix
     */
    @Override
    public int getPrefixLength() {
        return 1;
    }

    /**
     * Write the prefix to the buffer
     * @param fragment the buffer to write to
     */
    @Override
    public void write(ByteBuffer fragment) {
        // The whole body is the single byte 1, matching getPrefixLength.
        fragment.put((byte)1);
    }

    /**
     * Output the ChangeCipherSpec message in verbose mode.
     * @param read whether we're sending or receiving
     */
    void trace(boolean read) {
        if (Debug.isVerbose()) {
            String sdirection = (read) ? "***READ " : "***WRITE ";
            Debug.println(sdirection + "ChangeCipherSpec");
        }
    }

    /* (non-Javadoc)
     * @see com.rsa.sslj.handshake.RecordCodec#getSuffixLength()
     */
    @Override
    public int getSuffixLength() {
        return 20;
    }

    /* (non-Javadoc)
     * @see com.rsa.sslj.handshake.RecordCodec#read(java.nio.ByteBuffer)
     */
    @Override
    public void read(ByteBuffer fragment) {
        // An empty or multi-byte record is rejected before the value is read.
        if (fragment.remaining() != 1) {
            throw new SslErrorException(
                    "ChangeCipherSpec record was wrong size (expected 1): "
                            + fragment.remaining(),
                            47);
        }
        byte ccs = fragment.get();
        // Any value other than 1 is rejected.
        if (ccs != 1) {
            throw new SslErrorException(
                    "ChangeCipherSpec contained a bad value: " + ccs,
                            47);
        }
    }
}
