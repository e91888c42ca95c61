package com.rsa.mfasecuridlib.internal;

import com.rsa.securidlib.models.ITokenMetadata;

/**
 * Gives token code the key material and metadata, and lets it set the stored time and counter.
 */
public interface TokenAccess {

    /**
     * Gets the key material record for the token.
     */
    BytesProvider getRecord();

    /**
     * Gets the metadata for this token.
     */
    ITokenMetadata getMetadata();

    /**
     * Sets the current time value for this token.
     *
     * @param newTime The new time value.
     */
    void setTimestamp(long newTime);


    /**
     * Sets the current counter for this token.
     *
     * @param newCount the new counter value.
     */
    void setCounter(int newCount);
}
