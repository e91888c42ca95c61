/*
 * Stand-in for the Crypto-J jurisdiction policy check (outside toolkit, not available): asks the
 * JDK for the largest AES key it allows.
 */
package com.rsa.jsafe.crypto;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

public final class PolicyChecker {
    public enum JurisdictionPolicyLevel { LIMITED, UNLIMITED }

    private PolicyChecker() {
    }

    public static JurisdictionPolicyLevel getJurisdictionPolicyLevel() {
        try {
            return Cipher.getMaxAllowedKeyLength("AES") >= 256 ? JurisdictionPolicyLevel.UNLIMITED : JurisdictionPolicyLevel.LIMITED;
        } catch (NoSuchAlgorithmException e) {
            return JurisdictionPolicyLevel.LIMITED;
        }
    }
}
