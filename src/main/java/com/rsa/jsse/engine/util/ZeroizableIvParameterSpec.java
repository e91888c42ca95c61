package com.rsa.jsse.engine.util;

import com.rsa.sslj.handshake.ClearableKey;
import com.rsa.sslj.handshake.SensitiveDataClearer;

import javax.crypto.spec.IvParameterSpec;

/**
 * {@code IvParameterSpec} with a {@code clear()} method.
 */
public class ZeroizableIvParameterSpec extends IvParameterSpec implements ClearableKey {

    private static final byte[] DUMMY_IV = { 0x00 };

    private final byte iv[];

    public ZeroizableIvParameterSpec(byte[] iv) {
        // The superclass gets only a one-byte placeholder, so the real IV lives solely in this
        // class's copy, which clear() wipes. A null iv throws.
        super(ZeroizableIvParameterSpec.DUMMY_IV);
        this.iv = iv.clone();
    }

    /* (non-Javadoc)
     * @see ClearableKey#clear()
     */
    @Override
    public void clear() {
        SensitiveDataClearer.clear(this.iv);
    }

    /**
     * Returns the initialization vector (IV) in a new buffer.
     * @return the initialization vector (IV).
     */
    @Override
    public byte[] getIV() {
        return this.iv.clone();
    }

}
