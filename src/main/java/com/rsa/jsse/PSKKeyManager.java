package com.rsa.jsse;

import com.rsa.sslj.handshake.ByteArrayPair;
import com.rsa.sslj.handshake.CertKeyManager;
import com.rsa.sslj.handshake.CipherSuite2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.KeyManager;

/**
 * Key manager holding pre-shared keys (PSK) by identity.
 */
public final class PSKKeyManager implements KeyManager {
    
    private List keys;
    
    /**
     * Constructor for PSKKeyManager
     * 
     * @param pskKeys The identity and key pairs
     */
    public PSKKeyManager(final List pskKeys) {
        // Takes a shallow copy, so pairs later added to or removed from the caller's list are not
        // seen here. The pair objects themselves are shared.
        keys = new ArrayList(pskKeys);
    }
    
    /**
     * Returns a PSK corresponding to the specified identity.
     * 
     * @param hint The identity indicated by the server or client
     * @return
     *     The PSK corresponding to the specified identity, or null if there is none
     */
    public byte[] getKey(final byte[] hint) {
        // Linear scan in insertion order, so with duplicate identities the first pair wins.
        // Arrays.equals compares contents, so a null hint matches only a null identity.
        for (final Iterator i = keys.iterator(); i.hasNext();) {
            final ByteArrayPair bap = (ByteArrayPair)i.next();
            if (Arrays.equals(hint, bap.getFirst())) return bap.getSecond();
        }
        
        return null;
    }

    /**
     * Returns the ByteArrayPair corresponding to the provided index.
     * @param index The position in the list
     * @return
     *     The ByteArrayPair at the provided index in the list
     */
    public ByteArrayPair getPSKID(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size - 1.
        return (ByteArrayPair)keys.get(index);
    }

    /**
     * Selects the first of the given cipher suites, without a certificate
     * chain.
     */
    public CertKeyManager.KeySelection selectCipherSuiteAndCertificateChain(
            final List<CipherSuite2> cipherSuites) {
        // Always picks the first offered suite, with no chain or key. An empty list throws
        // IndexOutOfBoundsException.
        return new CertKeyManager.KeySelection(cipherSuites.get(0), null, null);
    }
}
