package com.rsa.mfasecuridlib.authenticator.policy;

/**
 * The root object of the Feature Properties hierarchy.
 */
public abstract class FeatureProperties {

    /**
     * The default constructor.
     */
    public FeatureProperties() {
        // Empty default constructor
    }
}
