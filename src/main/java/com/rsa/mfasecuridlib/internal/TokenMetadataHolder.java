/*
 * Pairs a token's secret holder with a TokenRecord3 built from the constructor's metadata
 * arguments and exposes both through TokenAccess. The constructor rejects a null token, entityName
 * or issuerEntRid with error code 2050 before it stores anything. setCounter and setTimestamp
 * write txCount and lastTxTime directly on that same metadata object, so callers of getMetadata
 * see the change.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.securidlib.models.ITokenMetadata;

import shared.util.text.helper.StringUtils;

public class TokenMetadataHolder implements TokenAccess {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.l9";
    public TokenRecord3 metadata;
    public SecretHolder tokenRecord;

    public TokenMetadataHolder(SecretHolder token, String displayLabel, String entityName, long expiryMillis, long startMillis, int bCodeLength, int demandCOff, int defaultChallengeType, int defaultChallengeCoff, String issuerEntRid, int version, int offlineTokenDuration, int epoch, long expiringDate, int challengeCoff, int maxOtpFailedCount) throws InvalidParameterException {
        if (token == null || entityName == null || issuerEntRid == null) {
            throw StringUtils.createException(TAG, "constructor", "data is null", 2050);
        }
        this.tokenRecord = token;
        this.metadata = new TokenRecord3(displayLabel, entityName, expiryMillis, startMillis, bCodeLength, demandCOff, defaultChallengeType, defaultChallengeCoff, issuerEntRid, version, offlineTokenDuration, epoch, expiringDate, challengeCoff, maxOtpFailedCount);
    }

    @Override
    public BytesProvider getRecord() {
        // Returns the SecretHolder itself as its BytesProvider view.
        return this.tokenRecord;
    }

    @Override
    public ITokenMetadata getMetadata() {
        return this.metadata;
    }

    @Override
    public void setCounter(int counter) {
        this.metadata.txCount = counter;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.metadata.lastTxTime = timestamp;
    }
}
