/*
 * Stand-in for the Crypto-J sensitive-data clearer (outside toolkit, not available): zeroes
 * buffers and destroys keys where the JDK allows it.
 * (Temporary copy in branch i14: the full version belongs to issue 4's stand-ins.)
 */
package com.rsa.jsafe.provider;

import java.security.Key;
import java.security.KeyPair;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

public final class SensitiveData {
    private SensitiveData() {
    }

    public static void clear(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    public static void clear(char[] data) {
        if (data != null) {
            Arrays.fill(data, '\0');
        }
    }

    public static void clear(Key key) {
        if (key instanceof Destroyable && !((Destroyable) key).isDestroyed()) {
            try {
                ((Destroyable) key).destroy();
            } catch (DestroyFailedException e) {
                // the JDK's keys may refuse: nothing more can be done
            }
        }
    }

    public static void clear(KeyPair keyPair) {
        if (keyPair != null) {
            clear(keyPair.getPrivate());
        }
    }

    /** A JCE cipher holds its key inside its provider: nothing reachable to clear. */
    public static void clear(Cipher cipher) {
    }

    /** A JCE MAC holds its key inside its provider: reset drops the running state. */
    public static void clear(Mac mac) {
        if (mac != null) {
            mac.reset();
        }
    }
}
