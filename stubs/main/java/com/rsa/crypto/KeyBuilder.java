// Stand-in for the crypto toolkit's key builder (the toolkit is not on any registry): makes the
// parameter objects a module's generators take.
package com.rsa.crypto;

public class KeyBuilder {

    /** DSA domain parameters with the seed (and generator index) they were made from */
    public DSAParams newDSAParams(byte[] p, byte[] q, byte[] g, byte[] seed, int index, String digest) {
        return new DSAParams(p, q, g, seed, index, digest);
    }

    public static final class DSAParams {

        final byte[] p;

        final byte[] q;

        final byte[] g;

        final byte[] seed;

        final int index;

        final String digest;

        DSAParams(byte[] p, byte[] q, byte[] g, byte[] seed, int index, String digest) {
            this.p = p;
            this.q = q;
            this.g = g;
            this.seed = seed;
            this.index = index;
            this.digest = digest;
        }
    }
}
