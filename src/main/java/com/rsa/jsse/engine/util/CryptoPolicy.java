package com.rsa.jsse.engine.util;

import com.rsa.jsafe.crypto.PolicyChecker;

/**
 * Utility class for critical static variables.
 */
public final class CryptoPolicy {

    /**
     * Must stay above javaVersion, because static fields initialize in textual order and
     * parseJavaVersion reads onAndroid.
     */
    private static final boolean onAndroid = detectAndroid();

    private static final double javaVersion = parseJavaVersion();

    private static boolean policyChecked = false;

    private static boolean unlimitedPolicy;

    /**
     * {@code true} if the Java specification version is 1.5 or later,
     * {@code false} otherwise.
     */
    public static boolean isJava15Plus() {
        return (javaVersion >= 1.5);
    }

    /**
     * {@code true} if running on Android, {@code false} otherwise.
     */
    public static boolean isAndroid() {
        return onAndroid;
    }

    /**
     * Converts value of 'java.specification.version' property into {@code double}.
     */
    private static double parseJavaVersion() {
        if (onAndroid) {
          return 1.6;
        }
        String specVer = System.getProperty("java.specification.version");
        // "1.8" gives 1.8 and "11" gives 11.0. A missing property counts as 1.1.
        return (null != specVer) ? Double.parseDouble(specVer) : 1.1;
    }

    /**
     * Check if the class 'android.app.Activity' exists.
     */
    private static boolean detectAndroid() {
      try {
          Class.forName("android.app.Activity");
          return true; // this is Android
      } catch (ClassNotFoundException e) {
          // nope - ain't Android
      }
      return false;
    }

    private static boolean checkUnlimitedPolicy() {
        return (PolicyChecker.getJurisdictionPolicyLevel() == PolicyChecker.JurisdictionPolicyLevel.UNLIMITED);
    }

    /**
     * {@code true} if the JCE Unlimited Strength Jurisdiction Policies are
     * present, {@code false} otherwise.
     */
    public static boolean isUnlimitedPolicy() {
        // The policy is looked up on the first call and cached afterwards.
        if (!policyChecked) {
            unlimitedPolicy = checkUnlimitedPolicy();
            policyChecked = true;
        }
        return unlimitedPolicy;
    }

}
