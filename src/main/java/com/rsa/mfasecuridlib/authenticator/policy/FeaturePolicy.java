package com.rsa.mfasecuridlib.authenticator.policy;

/**
 * The abstract Feature Policy class.
 */
public abstract class FeaturePolicy extends AuthenticatorPolicy {

    /**
     * The enumeration for features.
     */
    public enum Feature {Fido, QRCode, ThreatDefend, ThreatShield};

    /**
     * Indicates whether the specified feature is enabled for this token.
     * There might be no feature properties associated with this feature.
     *
     * @param feature The feature to test
     * @return true if the feature is enabled; false otherwise.
     */
    public abstract boolean isFeatureEnabled(Feature feature);

    /**
     * Returns feature properties for the specified feature.
     *
     * @param feature The feature
     * @return the properties for this feature.
     */
    public abstract FeatureProperties getFeatureProperties(Feature feature);
}
