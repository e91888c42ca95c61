package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.ExpiredTokenException;
import com.rsa.mfasecuridlib.exception.InvalidDeviceBindingException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.TokenImportFailureException;
import com.rsa.mfasecuridlib.exception.UnsupportedTokenFormatException;

/**
 * The base class for token builders.
 */
public abstract class TokenBuilder4 {

    public MfaMarker cryptoProvider;
    public DataMarker dataStore;
    public Marker config;

    /**
     * The constructor.
     *
     * @param dataStore      The token data
     * @param cryptoProvider The crypto provider
     * @param config         The configuration
     * @throws InvalidParameterException
     */
    public TokenBuilder4(DataMarker dataStore, MfaMarker cryptoProvider, Marker config)
            throws InvalidParameterException {
        // All three arguments are required. If any is null, the constructor logs and throws code
        // 2140 before any field is assigned.
        if (dataStore == null || cryptoProvider == null || config == null) {
            SecurIdHelper.logInfo(TAG, "CtfTokenBuilder", "data is null");
            throw new InvalidParameterException(2140);
        }

        this.cryptoProvider = cryptoProvider;
        this.dataStore = dataStore;
        this.config = config;
    }

    /**
     * Builds the token.
     *
     * @param savedInput  The input from the file
     * @param secretsKey  The secret holder
     * @throws DecryptFailException
     * @throws ExpiredTokenException
     * @throws InvalidDeviceBindingException
     * @throws InvalidParameterException
     * @throws TokenImportFailureException
     * @throws UnsupportedTokenFormatException
     */
    public abstract TokenMetadataHolder build(String savedInput, SecretHolder secretsKey)
            throws DecryptFailException, ExpiredTokenException,
            InvalidDeviceBindingException, InvalidParameterException,
            TokenImportFailureException, UnsupportedTokenFormatException;

    /**
     * This tag is used for the log calls in this class.
     */
    public static final String TAG = "com.rsa.mfasecuridlib.internal.t8";
}
