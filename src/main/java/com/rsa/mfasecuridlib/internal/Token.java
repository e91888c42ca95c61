/*
 * Pairs a key holder with a TokenMetadata record built from the constructor arguments. Both
 * constructors reject null references before storing anything, and the shorter one delegates with
 * device compliance and disabled set to 0. toExternalToken copies the decrypted key and every
 * metadata field into a TokenMetadataHolder. setCounter and setTimestamp change the same metadata
 * object that getMetadata returns, so callers holding it see the updates.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.models.ITokenMetadata;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

public class Token implements TokenAccess
{

    /**
     * Properties of the token
     */
    public SecureKeyHolder owner;
    public TokenMetadata metadata;

    public Token(SecureKeyHolder owner, String nickname, String serialNumber, long birthTime, long deathTime, int prnLength, int interval, int prnMode, int formFactor, String deviceBindingData, int algorithm, int maxTransactionCount, int transactionCount, long pauseTimeLength) throws InvalidParameterException
    {
        // Delegates with deviceCompliance and tokenDisabled both 0.
        this(owner, nickname, serialNumber, birthTime, deathTime, prnLength, interval, prnMode, formFactor, deviceBindingData, algorithm, maxTransactionCount, transactionCount, pauseTimeLength, 0, 0);
    }

    public Token(SecureKeyHolder owner, String nickname, String serialNumber, long birthTime, long deathTime, int prnLength, int interval, int prnMode, int formFactor, String deviceBindingData, int algorithm, int maxTransactionCount, int transactionCount, long pauseTimeLength, int deviceCompliance, int tokenDisabled) throws InvalidParameterException
    {
        // Only these four references are checked; numeric arguments are passed to TokenMetadata
        // unchecked.
        if (owner == null || nickname == null || serialNumber == null || deviceBindingData == null) {
            throw new InvalidParameterException();
        }

        this.owner = owner;

        metadata = new TokenMetadata(nickname, serialNumber, birthTime, deathTime, prnLength, interval, prnMode, formFactor, deviceBindingData, algorithm, maxTransactionCount, transactionCount, pauseTimeLength, deviceCompliance, tokenDisabled);
        
    }

    /*
     * (non-Javadoc)
     *
     * @see com.rsa.mfasecuridlib.internal.TokenAccess#getRecord()
     */
    @Override
    public BytesProvider getRecord()
    {
        // Exposes the owner itself as the record; no copy is made.
        return owner;
    }
    
    public TokenMetadataHolder toExternalToken(CryptoProvider cryptoProvider)
    {
        try
        {
            // Wraps the decrypted key in a SecretHolder built from the given crypto provider.
            SecretHolder secret = new SecretHolder(cryptoProvider);
            secret.setSecret(owner.getDecryptedKey());
            return new TokenMetadataHolder(
                    secret,
                    metadata.getNickname(),
                    metadata.getSerialNumber(),
                    metadata.getBirthDate(),
                    metadata.getExpirationDate(),
                    metadata.getLength(),
                    metadata.getInterval(),
                    metadata.getMode(),
                    metadata.getType(),
                    metadata.getDeviceBindingData(),
                    metadata.getAlgorithm(),
                    metadata.getMaxTxCount(),
                    metadata.getTxCount(),
                    metadata.getLastTxTime(),
                    (int)metadata.getDeviceCompliance(),
                    (int)metadata.getDisabled());
        }
        catch (Exception e)
        {
        }
        // Reached only when decrypting or building the holder throws, so callers get null instead
        // of an exception.
        return null;
        
    }

    @Override
    public void setCounter(int ctr)
    {
        // Reads the public field into a local so that the null check and the write use the same
        // object.
        TokenMetadata metadata = this.metadata;
        if (metadata != null) {
            metadata.txCount = ctr;
        }
    }

    @Override
    public void setTimestamp(long ts)
    {
        // Same null guard as setCounter; with no metadata the timestamp is dropped silently.
        TokenMetadata metadata = this.metadata;
        if (metadata != null) {
            metadata.lastTxTime = ts;
        }
    }

    @Override
    public ITokenMetadata getMetadata() {
        return metadata;
    }

}
