/*
 * Keeps one JSAFE random generator per context, created from the CryptoJ default on first use when
 * none has been set. reseedRandom swaps in a new default generator, seeding it with 40 bytes drawn
 * from the old one when there is one.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.crypto.CryptoJ;
import com.rsa.jsafe.JSAFE_SecureRandom;

/* Holds the random number generator of a context; all access is synchronized */
public final class SecureRandomHolder {
    private JSAFE_SecureRandom random;
        
    private JSAFE_SecureRandom createDefaultRandom() {
        return (JSAFE_SecureRandom) CryptoJ.getDefaultRandom();
    }
    
    public synchronized JSAFE_SecureRandom reseedRandom() {
        JSAFE_SecureRandom nextRandom = createDefaultRandom();

        if (random != null) {
            // Seed the new generator from the previous one
            byte[] seed = new byte[40];
            random.nextBytes(seed);
            nextRandom.seed(seed);
        }
        
        random = nextRandom;
        
        // The new generator is both kept and returned; when there was no previous generator it
        // keeps its default seeding.
        return nextRandom;
    }
    
    public synchronized void setRandom(JSAFE_SecureRandom random) {
        if (random == null)    throw new IllegalArgumentException("parameter was null");
        
        this.random = random;
    }
    
    public synchronized void setSeed(byte[] seed) {
        // Seeding before any generator exists first creates the default one, so the seed is
        // applied rather than dropped.
        if (random == null) {
            random = createDefaultRandom();
        }
        random.setSeed(seed);
    }
    
    public synchronized JSAFE_SecureRandom getRandom() {
        if (random == null) {
            random = createDefaultRandom();
        }
        return random;
    }
}
