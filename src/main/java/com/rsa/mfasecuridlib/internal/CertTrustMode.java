/*
 * Enumerates four certificate trust modes; the enum only names them and holds no behavior.
 */
package com.rsa.mfasecuridlib.internal;

public enum CertTrustMode {
    RIVERBED_STINGRAY_CAS,
    PUBLIC_TRUST_ANDROID_DEFAULT_CAS,
    ANDROID_LOAD_ALL_TRUSTED_CTKIP,
    TRUST_ALL_CTKIP
}
