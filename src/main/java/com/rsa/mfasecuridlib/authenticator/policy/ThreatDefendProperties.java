package com.rsa.mfasecuridlib.authenticator.policy;

/**
 * The ThreatDefend feature properties.
 */
public class ThreatDefendProperties extends FeatureProperties {
    /**
     * Both values are stored exactly as given. The license may be null, and the timestamp is not
     * validated, since the constructor checks neither.
     */
    public final long threatDefendTimestamp;
    public final String threatDefendLicense;

    public ThreatDefendProperties(long timestamp, String license) {
        super();
        this.threatDefendTimestamp = timestamp;
        this.threatDefendLicense = license;
    }

    /**
     * Gets the ThreatDefend hosted license associated with this feature.
     *
     * @return The ThreatDefend hosted license.
     */
    public String getThreatDefendLicense() {
        return threatDefendLicense;
    }

    /**
     * Gets the last time ThreatDefend synchronized with the server.
     *
     * @return the ThreatDefend update timestamp.
     */
    public long getThreatDefendTimestamp() {
        return threatDefendTimestamp;
    }

}
