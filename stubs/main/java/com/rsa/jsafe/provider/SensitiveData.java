// Stand-in for the crypto toolkit's SensitiveData (the toolkit is not on any registry): clears
// key material and crypto objects as far as the JDK lets it.
package com.rsa.jsafe.provider;

import java.lang.reflect.Method;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;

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

    public static void clear(Object object) {
        Cleaner.clear(object);
    }

    public static final class Cleaner {

        private Cleaner() {
        }

        /**
         * Arrays are zeroed, digests and MACs reset, keys destroyed where they allow it; any other
         * object is cleared through its own clearSensitiveData method if it has one.
         */
        public static void clear(Object object) {
            if (object == null) {
                return;
            }
            if (object instanceof byte[]) {
                SensitiveData.clear((byte[]) object);
            } else if (object instanceof MessageDigest) {
                ((MessageDigest) object).reset();
            } else if (object instanceof Mac) {
                ((Mac) object).reset();
            } else if (object instanceof KeyPair) {
                clear(((KeyPair) object).getPrivate());
                clear(((KeyPair) object).getPublic());
            } else if (object instanceof Key) {
                if (object instanceof Destroyable && !((Destroyable) object).isDestroyed()) {
                    try {
                        ((Destroyable) object).destroy();
                    } catch (DestroyFailedException e) {
                        // not every key can be destroyed
                    }
                }
            } else {
                try {
                    Method method = object.getClass().getMethod("clearSensitiveData");
                    method.invoke(object);
                } catch (Exception e) {
                    // nothing to clear through
                }
            }
        }
    }
}
