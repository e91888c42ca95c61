/*
 * Builds a feature policy from one RemotePayload. Four string fields become flags through
 * SecurIdHelper.parseBooleanFlag, and two more hold the threat-defend key and level. Later queries
 * map a Feature's ordinal to one stored flag or to a properties object.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.authenticator.policy.FeaturePolicy;
import com.rsa.mfasecuridlib.authenticator.policy.FeatureProperties;
import com.rsa.mfasecuridlib.authenticator.policy.ThreatDefendProperties;

public class ConfigFeaturePolicy extends FeaturePolicy {
    public final boolean threatDefendEnabled;
    public final boolean featureAEnabled;
    public final boolean featureBEnabled;
    public final boolean featureDEnabled;
    public final String threatDefendKey;
    public final long threatDefendLevel;

    /**
     * Each flag is true only when parseBooleanFlag returns a positive number. The payload is read
     * once here, and the final fields never change afterwards.
     */
    public ConfigFeaturePolicy(RemotePayload bindParametersRequest) {
        this.threatDefendEnabled = SecurIdHelper.parseBooleanFlag(bindParametersRequest.label) > 0;
        this.featureAEnabled = SecurIdHelper.parseBooleanFlag(bindParametersRequest.detail) > 0;
        this.featureBEnabled = SecurIdHelper.parseBooleanFlag(bindParametersRequest.summary) > 0;
        this.featureDEnabled = SecurIdHelper.parseBooleanFlag(bindParametersRequest.title) > 0;
        this.threatDefendKey = bindParametersRequest.tag;
        this.threatDefendLevel = bindParametersRequest.timestamp;
    }

    @Override
    public FeatureProperties getFeatureProperties(FeaturePolicy.Feature type) {
        switch (type.ordinal()) {
            case 2:
                return new ThreatDefendProperties(this.threatDefendLevel, this.threatDefendKey);
            default:
                return null;
        }
    }

    @Override
    public boolean isFeatureEnabled(FeaturePolicy.Feature type) {
        switch (type.ordinal()) {
            case 0:
                return this.threatDefendEnabled;
            case 1:
                return this.featureDEnabled;
            case 2:
                return this.featureAEnabled;
            case 3:
                return this.featureBEnabled;
            default:
                return false;
        }
    }
}
