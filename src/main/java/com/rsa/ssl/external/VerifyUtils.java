package com.rsa.ssl.external;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.cert.extensions.BasicConstraints;
import com.rsa.jsafe.JSAFE_PublicKey;

/**
 * Class containing methods that can be used to implement checks of X.509
 * certificates.
 */
public final class VerifyUtils {
    /**
     * RSA modulus length in bytes above which the key limits are exceeded.
     */
    private static final int RSA_KEY_SIZE_THRESHOLD = 384;

    /**
     * RSA exponent length in bytes above which the key limits are exceeded.
     * For example, 3 exponent requires 1 byte.
     */
    private static final int RSA_EXPONENT_THRESHOLD = 8;

    /**
     * Constructor used to prevent instantiation of this class.
     */
    private VerifyUtils() {
        super();
    }

    /**
     * Function that can be used to check if cert's key size violates defined
     * key limits.
     * 
     * @param cert certificate that needs to be checked.
     * @return true if check failed.
     */
    public static boolean areKeyLimitsViolated(X509Certificate cert) {
        JSAFE_PublicKey cPubKey;
        // The key is requested with the "Java" device string. Non-RSA keys end the check early
        // with false, which means no violation.
        cPubKey = cert.getSubjectPublicKey("Java");

        if (!"RSA".equalsIgnoreCase(cPubKey.getAlgorithm())) {
            // Can't do much about other algs
            return false;
        }

        // retrieve key bytes. 0: mod, 1: exp
        byte[][] keyBytes = cPubKey.getKeyData();

        // just count the bytes
        byte[] modData = keyBytes[0];

        // modulus within the size limit passes the check
        if (modData.length <= RSA_KEY_SIZE_THRESHOLD) {
            // A modulus of at most 384 bytes passes whatever its exponent is, for example 256
            // bytes with a 3-byte exponent.
            return false;
        }

        // Counting bytes can only identify the order of the exponent.
        byte[] expData = keyBytes[1];

        // need to limit number of bytes in the exponent
        if (expData.length > RSA_EXPONENT_THRESHOLD) {
            // Only a key whose modulus is over 384 bytes and whose exponent is over 8 bytes is
            // flagged. A 512-byte modulus with a 3-byte exponent still passes.
            return true;
        }

        return false;
    }

    /**
     * Function that can be used to check if cert's BasicConstraints is valid.
     * 
     * @param cert certificate that needs to be checked.
     * @param chainRemaining how much depth was left from the chain root.
     * @return true if check passed.
     */
    public static boolean checkBasicConstraints(X509Certificate cert, int chainRemaining) {
        X509V3Extensions v3;
        BasicConstraints bc;

        v3 = cert.getExtensions();
        // A certificate with no extensions at all counts as a pass.
        if (v3 == null) {
            return true;
        }

        bc = (BasicConstraints) v3.getExtensionByType(19);
        if (bc == null) {
            return true; // no BC => nothing to check
        }

        // Non-critical BasicConstraints are ignored on an end entity, even a CA flag.
        if (!bc.getCriticality() && chainRemaining == 0) {
            return true; // not critical EE => no check
        }

        // there is a BC, and it is critical or this cert is not the EE

        // check if this cert is allowed to be an EE in this chain
        if (chainRemaining == 0) {
            // chainRemaining 0 means this certificate is the end entity, and it passes only when
            // its CA flag is false.
            return !bc.getCA(); // CA true means we fail the check
        }

        // not EE, therefore, must be CA
        if (!bc.getCA()) {
            // Any certificate above the end entity must have the CA flag set.
            return false;
        }

        // verify path length if it's specified
        int bcRemaining = bc.getPathLen();
        if (bc.getPathLen() == -1) {
            return true; // unlimited
        }

        // The certificate must allow at least chainRemaining - 1 CAs below it. For example,
        // chainRemaining 3 needs pathLen 2 or more, so pathLen 1 fails.
        if (bcRemaining < chainRemaining - 1) {
            return false;
        }

        return true;
    }

    /**
     * Function that can be used to check if cert's PublicExponent is 1.
     * 
     * @param cert certificate that needs to be checked.
     * @return true if check failed.
     */
    public static boolean isPublicExponentWeak(X509Certificate cert) {
        JSAFE_PublicKey cPubKey = cert.getSubjectPublicKey("Java");

        if (!"RSA".equalsIgnoreCase(cPubKey.getAlgorithm())) {
            // cannot retrieve key parameters
            return false;
        }

        // retrieve key bytes. 0: mod, 1: exp
        byte[][] keyBytes = cPubKey.getKeyData();

        // if E is weak, return failed check
        byte[] expData = keyBytes[1];

        // Weak means exactly one exponent byte whose value is 1. Any other exponent encoding
        // returns false.
        return expData.length == 1 && expData[0] == 1;
    }
}
