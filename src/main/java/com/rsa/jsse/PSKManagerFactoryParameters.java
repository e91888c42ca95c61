package com.rsa.jsse;

import com.rsa.sslj.handshake.ByteArrayPair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.ManagerFactoryParameters;

/**
 * PSKManagerFactoryParameters
 * 
 * Manages the list of client IDs and keys.
 */
public class PSKManagerFactoryParameters implements ManagerFactoryParameters {

    private List clientIdKeys;
    
    /**
     * Constructor for PSKManagerFactoryParameters.
     * 
     * Initialize the list of client IDs and keys.
     */
    public PSKManagerFactoryParameters() {
        // The synchronized wrapper guards single adds and removes against concurrent threads.
        // Iteration still needs an explicit lock on the list.
        clientIdKeys = Collections.synchronizedList(new ArrayList());
    }
    
    /**
     * Add a client ID and key pair to the list.
     * @param id The client ID
     * @param key The key
     */
    public void addClientIDandKey(final byte[] id, final byte[] key) {
        // Duplicate IDs are not rejected. PSKKeyManager.getKey returns the first matching pair, so
        // a later duplicate is never found.
        ByteArrayPair pair = new ByteArrayPair(id, key);
        clientIdKeys.add(pair);
        return;
    }
    
    /**
     * Remove a ClientID and Key from the list, given just the ID.
     * Synchronized on clientIdKeys.
     * @param id The client ID
     */
    public void deleteID(final byte[] id) {
        // The lock makes the scan and the removal one atomic step. Only the first matching pair is
        // removed, and returning at once keeps the iterator from seeing the modified list.
        synchronized (clientIdKeys) {
            for (final Iterator i = clientIdKeys.iterator(); i.hasNext();) {
                ByteArrayPair pair = (ByteArrayPair) i.next();
                if (Arrays.equals(id, pair.getFirst())) {
                    clientIdKeys.remove(pair); 
                    return;
                }
            }
        }
        return;
    }
    
    /**
     * Returns the list of clientIDs and keys.
     * 
     * @return The synchronized list of client ID and key pairs
     */
    public List getList() {
        // This is the live list, not a copy. Callers that iterate it must synchronize on it.
        return clientIdKeys;
    }
}
