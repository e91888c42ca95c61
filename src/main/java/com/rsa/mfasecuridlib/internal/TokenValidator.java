/*
 * Checks a freshly built token before it is kept. The first check compares the token's expiry
 * against the current clock. The second requires this device's ID to be non-empty whenever the
 * token carries binding data.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.ExpiredTokenException;
import com.rsa.mfasecuridlib.exception.InvalidDeviceBindingException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;

/**
 * Checks a token built from an import before it is stored: it must not be expired, and a token
 * that carries device binding data needs this device's ID.
 */
public class TokenValidator implements Marker {

    public static final String TAG = "com.rsa.mfasecuridlib.internal.q8";

    public final DeviceIdGenerator deviceIdGenerator;

    /**
     * A null generator is rejected here, so validateToken can call it without a null check.
     */
    public TokenValidator(DeviceIdGenerator deviceIdGenerator) throws InvalidParameterException {
        if (deviceIdGenerator == null) {
            SecurIdHelper.logWarn(TAG, "constructor", "data is null");
            throw new InvalidParameterException(2050);
        }
        this.deviceIdGenerator = deviceIdGenerator;
    }

    public void validateToken(TokenMetadataHolder token) throws ExpiredTokenException, InvalidDeviceBindingException {
        SecurIdHelper.logVerbose(TAG, "validateToken", "start");
        TokenRecord3 metadata = token.metadata;
        // Expiry is judged against the wall clock at the moment of the call.
        if (metadata.isTokenExpired(System.currentTimeMillis())) {
            SecurIdHelper.logWarn(TAG, "validateToken", "token is expired");
            throw new ExpiredTokenException(1202);
        }
        // An unbound token passes without the generator being consulted. A bound one fails when
        // the device ID is null or empty.
        if (!SecurIdHelper.isNullOrEmpty(metadata.deviceBindingData)
                && SecurIdHelper.isNullOrEmpty(deviceIdGenerator.getDeviceId())) {
            SecurIdHelper.logWarn(TAG, "validateToken", "device id is not available");
            throw new InvalidDeviceBindingException(2121);
        }
    }
}
