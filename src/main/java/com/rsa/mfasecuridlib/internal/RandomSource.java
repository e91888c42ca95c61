/*
 * Creates SecureRandom instances from the "CTRDRBG" algorithm of the provider returned by
 * CryptoProviders.getJsafeProvider(). When the class loads, a static initializer also collects the
 * addresses of the device's network interfaces.
 */
package com.rsa.mfasecuridlib.internal;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Enumeration;

public class RandomSource {

    public static final int flags = 0;

    // Gathers the local interface addresses; the result is not kept.
    static {
        // At most 256 address bytes fit. On overflow or SocketException, collection stops, and the
        // bytes already written are still copied out below.
        ByteBuffer byteBuffer = ByteBuffer.allocate(256);
        try {
            Enumeration ee = NetworkInterface.getNetworkInterfaces();
            while (ee.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) ee.nextElement();
                Enumeration ee2 = ni.getInetAddresses();
                while (ee2.hasMoreElements()) {
                    byteBuffer.put(((InetAddress) ee2.nextElement()).getAddress());
                }
            }
        } catch (BufferOverflowException | SocketException ex) {
        }

        byte[] temp = new byte[byteBuffer.position()];
        byteBuffer.flip();
        byteBuffer.get(temp);
    }

    public static SecureRandom newSecureRandom() {
        try {
            SecureRandom secureRandom = SecureRandom.getInstance("CTRDRBG", CryptoProviders.getJsafeProvider());
            secureRandom.generateSeed(20);
            return secureRandom;
        } catch (Exception e) {
            // Any failure in lookup or seeding becomes an Error, so callers have no checked
            // exception to handle.
            throw new Error("Unable to create secure random", e);
        }
    }

}
