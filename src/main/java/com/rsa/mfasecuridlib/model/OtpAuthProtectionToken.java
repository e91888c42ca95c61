/*
 * Abstract Parcelable base that exposes an expiration time held as a publicly mutable long.
 */
package com.rsa.mfasecuridlib.model;

import android.os.Parcelable;

public abstract class OtpAuthProtectionToken implements Parcelable {

    public long expirationTime;

    public long getExpirationTime() {
        return expirationTime;
    }
}
