/*
 * Holds the JSAFE sessions used for PKCS #11 operations and derives from them, on demand, the
 * PKCS11SessionParameterSpec array that signing code passes to the provider. setSessions stores a
 * copy of the array and clears the dirty flag; the next getParameterSpecs call then rebuilds the
 * specs, which sets the flag again so later calls return the cached array. Until setSessions is
 * called, getParameterSpecs returns null. The public methods are synchronized on the instance.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.JSAFE_PKCS11SessionSpec;
import com.rsa.jsafe.JSAFE_Session;
import com.rsa.jsafe.JSAFE_SessionSpec;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;

public class Pkcs11Sessions 
{
    private PKCS11SessionParameterSpec[] parameterSpecs;

    private JSAFE_Session[] sessions = new JSAFE_Session[0];

    private boolean dirty = true;

    private void rebuildParameterSpecs() {
        int numberOfSessions = sessions.length;
        // With no sessions the specs are null, which callers treat as no PKCS #11 configuration.
        if (numberOfSessions == 0) {
            parameterSpecs = null;
        }
        else {
            PKCS11SessionParameterSpec[] specs = new PKCS11SessionParameterSpec[numberOfSessions];
            for (int i = 0; i < specs.length; i++) {
                JSAFE_SessionSpec sessionSpec = sessions[i].getSessionSpec();

                // Every session must be a PKCS #11 session; otherwise the rebuild fails before
                // parameterSpecs is assigned, so the previous specs stay in place.
                if (!(sessionSpec instanceof JSAFE_PKCS11SessionSpec)) {
                    throw new RuntimeException("Unexpectedly, device session not a PKCS #11 session");
                }
                
                JSAFE_PKCS11SessionSpec sessionSpec2 = (JSAFE_PKCS11SessionSpec)sessionSpec;

                byte[] phraseBytes = sessionSpec2.getPassPhrase();
                char[] phraseChars = new char[phraseBytes.length];
                // Each passphrase byte is cast to one char, so a 5-byte passphrase gives a 5-char
                // array.
                for (int j = 0; j < phraseBytes.length; j++) {
                    phraseChars[j] = (char)phraseBytes[j];
                }

                specs[i] = new PKCS11SessionParameterSpec(sessionSpec2.getLibraryName(), 
                                                          sessionSpec2.getTokenLabel(), 
                                                          phraseChars);
            }
            this.parameterSpecs = specs;
        }
        
        dirty = true;
    }
    
    /**
     * Sets the JSAFE_Session objects in which cryptographic operations will be 
     * executed.
     * 
     * @param sessions The JSAFE_Session objects to be used by the application.
     */
    public synchronized void setSessions(JSAFE_Session [] sessions) 
    {
        if (sessions == null)
        {
            throw new IllegalArgumentException("Null parameter value is not allowed");
        }
        
        // The array is cloned, so later changes to the caller's array do not alter the sessions
        // held here.
        this.sessions = sessions.clone();
        dirty = false;
    }

    /**
     * Returns the JSAFE_Session objects in which cryptographic operations are to 
     * be executed.
     *
     * @return The JSAFE_Session objects to be used by the application.
     */
    public synchronized JSAFE_Session[] getSessions()
    {
        // Returns the held array itself, not a copy.
        return sessions;
    }
    
    public synchronized void closeSessions() 
    {
        for (int i = 0; i < sessions.length; i++) 
        {
            sessions[i].closeSession();
        }
    }
    
    public synchronized PKCS11SessionParameterSpec[] getParameterSpecs() 
    {
        if (!dirty) {
            rebuildParameterSpecs();
        }
        return parameterSpecs;
    }
}
