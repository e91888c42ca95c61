/*
 * Declares read-only accessors for a token's dates, serial, code format, PIN type, enabled and
 * compliance flags, and transaction-signing limits and counts, and inherits its constants from
 * ITokenMetadataConstants.
 */
package com.rsa.mfasecuridlib.model.token;

import com.rsa.securidlib.tokenstorage.ITokenMetadataConstants;

public interface TokenMetadata extends ITokenMetadataConstants {

    long getTokenBirthDate();
    long getTokenExpirationDate();
    boolean isEnabled();
    String getTokenSerialNumber();
    int getOtpDigits();
    int getOtpInterval();
    int geTokentPinType();
    boolean supportsTransactionSigning();
    long getSignatureDate();
    int getSignatureCount();
    int getSignatureCounterLimit();
    boolean isDeviceComplianceRequired();
}
