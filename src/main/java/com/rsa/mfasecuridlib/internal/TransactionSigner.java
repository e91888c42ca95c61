package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.CryptoException;
import com.rsa.mfasecuridlib.exception.InvalidLengthException;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.securidlib.TransactionSignature;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.InvalidTdpLengthException;
import com.rsa.securidlib.exceptions.InvalidTokenOperationException;
import com.rsa.securidlib.exceptions.InvalidTxDataLengthException;
import com.rsa.securidlib.exceptions.MaxSignaturesExceededException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.exceptions.TransactionSigningException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.util.HashMap;

/**
 * A class integrating transactions signing.
 *
 */
public final class TransactionSigner
{
    /**
     * Public and mutable. checkDatabase looks at tokenStorage on each call, so storage set to null
     * after construction is reported then, not here.
     */
    public TokenStore tokenStorage;
    public CryptoProvider context;
    public IsoTime signatureState;

    public static final String logTag = TransactionSigner.class.getName();

    /**
     * Only stores the arguments and starts signatureState as a new IsoTime. Null arguments are not
     * caught here; a null tokenStorage shows up later as DatabaseException.
     */
    public TransactionSigner(TokenStore tokenStorage, CryptoProvider2 context) {
        SecurIdHelper.logVerbose(logTag, "constructor", "start");
        this.tokenStorage = tokenStorage;
        this.signatureState = new IsoTime();
        this.context = context;
    }

    /**
     * Storage is checked before the serial, so with no storage even a null serial gives
     * DatabaseException rather than InvalidParameterException.
     */
    public final Token getToken(String tokenSerialNumber)
        throws CryptoInitializationException, InvalidParameterException, DatabaseException, TokenNotFoundException,
        DecryptFailException, EncryptFailException
    {
        SecurIdHelper.logVerbose(logTag, "getTokenFromSerial", "start");
        checkDatabase();
        checkStringParameter(tokenSerialNumber);
        return tokenStorage.findToken(tokenSerialNumber);
    }

    /**
     * Compute a transaction signature for a string transaction detailed input data.
     * 
     * @param serial The serial number for a token with transaction signing support.
     * @param pin The pin data for transaction signing.
     * @param txData The text value input data for transaction signing.
     * @return A TransactionSignature object (see {@link TransactionSignature}) holding the long signature.
     * @throws InvalidParameterException when method parameter is null.
     * @throws DatabaseException if the token storage is missing.
     * @throws TokenNotFoundException when token lookup fails.
     * @throws CryptoInitializationException when decrypt/encrypt exception
     * @throws DecryptFailException when decryption fails.
     * @throws EncryptFailException when encryption fails.
     * @throws InvalidPinException if pin is invalid.
     * @throws TransactionSigningException in case of signing problem.
     */
    public TransactionSignature generateSignature(String serial, SecureKeyHolder pin, byte[] txData)
            throws CryptoInitializationException, DatabaseException, DecryptFailException,
            EncryptFailException, InvalidParameterException, InvalidPinException,
            InvalidPinLengthException, InvalidTxDataLengthException, TokenNotFoundException,
            TransactionSigningException, MaxSignaturesExceededException
    {
        SecurIdHelper.logVerbose(logTag, "generateSignature", "start");
        // parameter tests
        if((serial == null) || (txData == null) || (serial.length() <= 0) ||
            (txData.length <= 0))
        {
            SecurIdHelper.logWarn(logTag, "generateSignature", "data is null");
            throw new InvalidParameterException();
        }
        
        // The pin object itself is not checked, so a null pin throws NullPointerException before
        // any other PIN check.
        byte [] bytes = pin.getDecryptedKey();
        if (bytes == null) {
            SecurIdHelper.logWarn(logTag, "generateSignature", "pin data is null");
            throw new InvalidParameterException();
        }
        
        // An empty PIN is allowed. Only lengths 1 to 3 are rejected here, so the accepted byte
        // lengths are 0 or 4 to 64.
        if ((bytes.length > 0) && (bytes.length < 4)) {
            SecurIdHelper.logWarn(logTag, "generateSignature", "pin data length is incorrect " + bytes.length);
            throw new InvalidPinLengthException();
        }
        
        if(bytes.length > 64) {
            SecurIdHelper.logWarn(logTag, "generateSignature", "pin is too long " + bytes.length);
            throw new InvalidPinLengthException();
        }
        
        String internal;
        // This limits the decoded character count, which is separate from the 64-byte limit above.
        // Going over it gives InvalidPinException rather than InvalidPinLengthException.
        internal = SecurIdHelper.bytesToUtf8String(bytes);
        int actualLength = internal.length();
        SecurIdHelper.logVerbose(logTag, "generateSignature", "internal bytes length = " + actualLength);

        if (actualLength > 256) {
            SecurIdHelper.logWarn(logTag, "generateSignature", "txs pin is too long ");
            throw new InvalidPinException();
        }
        
        // Up to 2048 bytes of transaction data are accepted, and 2049 fails. The TDP path allows
        // up to 4096.
        if(txData.length > 2048) {
            SecurIdHelper.logWarn(logTag, "generateSignature", "txs data is too long ");
            throw new InvalidTxDataLengthException();
        }
        
        // Storage is touched only after every input check has passed, so malformed input never
        // causes a lookup.
        Token token = getToken(serial);

        SecurIdHelper.logVerbose(logTag, "generateSignature", "validate txs token");
        // This rejects a null token, a disabled token, and any algorithm other than 4.
        validateToken(token);

        TokenSigner2 multiSigner = new TokenSigner2(token);
        byte[] longSignature = null;
        // new String(bytes) uses the platform default charset, not the UTF-8 decoding used for the
        // length check above.
        String pinString = new String(bytes);
        SecurIdHelper.logVerbose(logTag, "generateLongSignature", "start");
        try {
            longSignature = multiSigner.generateLongSignature(txData, pinString);
        }
        catch (com.rsa.mfasecuridlib.exception.TransactionSigningException e) {
            SecurIdHelper.logError(logTag, "TransactionSigningException");
            // 2074: the hour's signatures are used up (generateLongSignature)
            if (e.getStatus() == 2074) {
                throw new MaxSignaturesExceededException();
            }
            throw new TransactionSigningException(e.getMessage());
        }
        catch (com.rsa.mfasecuridlib.exception.InvalidParameterException e) {
            SecurIdHelper.logError(logTag, "InvalidParameterException");
            throw new InvalidParameterException(e.getMessage());
        }
        catch (CryptoException e) {
            SecurIdHelper.logError(logTag, "CryptoException");
            throw new DecryptFailException(e.getMessage());
        }
        catch (InvalidLengthException e) {
            SecurIdHelper.logError(logTag, "InvalidParameterException");
            throw new InvalidParameterException(e.getMessage());
        }

        SecurIdHelper.logVerbose(logTag, "generateSignature", "update record");
        // Storage is written only after a signature has been produced. Any exception above skips
        // this save.
        tokenStorage.saveToken(serial, token);

        // return signature
        return new TransactionSignature(longSignature);
    }

    /**
     * Throws DatabaseException when no storage is set, and logs under the name "testDatabase".
     */
    public final void checkDatabase()
        throws DatabaseException
    {
        final String methodName = "testDatabase";
        
        SecurIdHelper.logVerbose(logTag, methodName, "start");
        if(tokenStorage == null) {
            SecurIdHelper.logWarn(logTag, methodName, "token storage is null");
            throw new DatabaseException();
        }
    }

    /**
     * A null token throws TransactionSigningException. Otherwise token.metadata must be non-null,
     * because it is read without a check.
     */
    public final void validateToken(Token token)
        throws TransactionSigningException
    {
        final String methodName = "validateTxsToken";
        
        SecurIdHelper.logVerbose(logTag, methodName, "start");
        if (token == null) {
            SecurIdHelper.logWarn(logTag, methodName, "data is null");
            throw new TransactionSigningException("invalid token data");
        }
        
        TokenMetadata metadata = token.metadata;
        
        // Any positive disabled value blocks signing. Zero and negative values pass.
        if (metadata.getDisabled() > 0) {
            SecurIdHelper.logWarn(logTag, methodName, "token is disabled");
            throw new TransactionSigningException("token disabled for transaction signing");
        }
        
        // Algorithm 4 is the only value accepted for transaction signing.
        if (metadata.getAlgorithm() != 4) {
            SecurIdHelper.logWarn(logTag, methodName, "incorrect algorithm");
            throw new TransactionSigningException("transaction signing not supported");
        }       
    }

    /**
     * Imports a token.
     * 
     * @param holder The data required to import the token.
     * @param keyStore The key store used for the import.
     * @param enrollmentProvider The data manager used for the import.
     * @throws InvalidParameterException when a parameter is invalid.
     * @throws TokenNotFoundException when token lookup fails.
     * @throws CryptoInitializationException when decrypt/encrypt exception
     * @throws DecryptFailException when decryption fails.
     * @throws EncryptFailException when encryption fails.
     */
    public void importToken(final TokenMetadataHolder holder, 
                     final KeyManager2 keyStore,
                     final DataStore enrollmentProvider)
        throws com.rsa.mfasecuridlib.exception.CryptoInitializationException,
               com.rsa.mfasecuridlib.exception.DecryptFailException, 
               com.rsa.mfasecuridlib.exception.EncryptFailException,
               com.rsa.mfasecuridlib.exception.InvalidParameterException,
               com.rsa.mfasecuridlib.exception.TokenNotFoundException
        
    {
        String methodName = "importToken";
        SecurIdHelper.logVerbose(logTag, methodName, "start");
        // holder.metadata.nickname is read before the import starts, so holder and its metadata
        // must be non-null. Unlike the other methods here, this one throws mfasecuridlib
        // exceptions, not securidlib ones.
        new AuthenticatorImporter(context, keyStore, enrollmentProvider).importAuthenticator(holder, holder.metadata.nickname);
    }

    /**
     * Returns true only when every byte is an ASCII digit or letter. An empty array returns true.
     * Bytes of 128 and above are negative in Java and fail the check.
     */
    public final boolean isAlphanumeric(byte[] bytes) {
        
        boolean isAlphanumeric = true; // set default
        
        // 48 to 57: 0-9 : 48 is ascii value of '0' and 57 is ascii value of '9'
        // 65 to 90: A-Z : 65 is ascii value of 'A' and 90 is ascii value of 'Z'
        // 97 to 122: a-z : 97 is ascii value of 'a' and 122 is ascii value of 'z'
        for(int i = 0; i < bytes.length; i++) {
            if((bytes[i] >= 48 && bytes[i] <= 57) || (bytes[i] >= 97 && bytes[i] <= 122) ||
                (bytes[i] >= 65 && bytes[i] <=90)) {
                isAlphanumeric = true;
            }
            else {
                isAlphanumeric = false;
                break;
            }
        }
        
        return isAlphanumeric;
    }
        
    // helper function for computing short OTP codes
    public final String computeShortOtp(TokenSigner2 multiTokenCipher, long dateTime, 
            int otpLength, byte[] pin)
        throws com.rsa.securidlib.exceptions.CryptoException, InvalidParameterException
    {
        // Passes dateTime and pin to computeOtp and returns its result. Library exceptions are
        // rethrown as securidlib CryptoException or InvalidParameterException, keeping the
        // message.
        final String methodName = "computeShortOtp";
        SecurIdHelper.logVerbose(logTag, methodName, "start");
        try {
            String sOtp = multiTokenCipher.computeOtp(dateTime, pin);
            return sOtp;
        }
        catch (CryptoException e) {
            SecurIdHelper.logErrorWithCause(logTag, "CryptoException", e);
            throw new com.rsa.securidlib.exceptions.CryptoException(e.getMessage());
        }
        catch (com.rsa.mfasecuridlib.exception.InvalidParameterException e) {
            SecurIdHelper.logErrorWithCause(logTag, "InvalidParameterException", e);
            throw new InvalidParameterException(e.getMessage());
        }   
        catch (InvalidLengthException e) {
            SecurIdHelper.logErrorWithCause(logTag, "InvalidLengthException", e);
            throw new InvalidParameterException(e.getMessage());
        }   
    }
    
    /**
     * CryptoException becomes DecryptFailException without its message. The other library
     * exceptions keep their message.
     */
    public final byte[] computeTdpSignature(TokenSigner2 multiCipher, String pin, SyncMarker request)
        throws DecryptFailException, InvalidParameterException,TransactionSigningException 
    {
        final String methodName = "generateTdpSignature";
        SecurIdHelper.logVerbose(logTag, methodName, "start");
        try {
            return multiCipher.generateTdpSignature(pin, request);
        }
        catch (CryptoException e) {
            SecurIdHelper.logErrorWithCause(logTag, "CryptoException", e);
            throw new DecryptFailException();
        }
        catch (com.rsa.mfasecuridlib.exception.InvalidParameterException e) {
            SecurIdHelper.logErrorWithCause(logTag, "InvalidParameterException", e);
            throw new InvalidParameterException(e.getMessage());
        }
        catch (com.rsa.mfasecuridlib.exception.TransactionSigningException e) {
            SecurIdHelper.logErrorWithCause(logTag, "TransactionSigningException", e);
            throw new TransactionSigningException(e.getMessage());
        }
        catch (InvalidLengthException e) {
            SecurIdHelper.logErrorWithCause(logTag, "InvalidLengthException", e);
            throw new InvalidParameterException(e.getMessage());
        }
    }

    /**
     * Compute a long signature for a Transaction Data Payload (TDP) request.
     *
     * @param serial The serial number for the token to use for this request.
     *
     * @param pin This {@link SecureKeyHolder} object containing the user's token PIN.
     * @param tdpData An array of bytes representing the Transaction Data Payload (TDP) to be signed.
     * @param request The request which is signed together with the TDP.
     * @return A Transaction Signature object (see {@link TransactionSignature}) containing the TDP signature.
     *
     * @throws DecryptFailException             Failed to decrypt the PIN or seed
     * @throws InvalidParameterException        At least one argument is invalid
     * @throws TransactionSigningException      An SDK error was encountered while signing
     * @throws TokenNotFoundException           The specified token cannot be found
     */
    public TransactionSignature generateSignatureForTdp(String serial, SecureKeyHolder pin, byte[] tdpData, SyncMarker request)
            throws DecryptFailException, InvalidParameterException, InvalidPinException, InvalidPinLengthException,
            InvalidTdpLengthException, TokenNotFoundException, TransactionSigningException 
    {
        String methodName = "generateSignatureForTdp";
        SecurIdHelper.logVerbose(logTag, methodName, "start");
        
        // parameter tests
        if (serial == null || serial.length() <= 0 || tdpData == null || tdpData.length <= 0) {
            SecurIdHelper.logWarn(logTag, methodName, "data is null");
            throw new InvalidParameterException();
        }
        
        byte [] bytes = pin.getDecryptedKey();
        if (bytes == null) {
            SecurIdHelper.logWarn(logTag, methodName, "pin data is null");
            throw new InvalidParameterException();
        }

        if ((bytes.length > 0) && (bytes.length < 4)) {
            SecurIdHelper.logWarn(logTag, methodName, "pin data length is out of range");
            throw new InvalidPinLengthException();
        }

        if (bytes.length > 64) {
            SecurIdHelper.logWarn(logTag, methodName, "pin data is too long = " + bytes.length);
            throw new InvalidPinLengthException();
        }

        String internal = SecurIdHelper.bytesToUtf8String(bytes);
        if (internal.length() > 256) {
            SecurIdHelper.logWarn(logTag, methodName, "internal bytes length is too long");
            throw new InvalidPinException();
        }
        
        // TDP data may be up to 4096 bytes, which is twice the limit for plain transaction data.
        if (tdpData.length > 4096) {
            SecurIdHelper.logWarn(logTag, methodName, "tdp data is too long");
            throw new InvalidTdpLengthException();
        }

        // request must be a TdpParser. Any other type fails the cast and is reported as
        // TransactionSigningException by the catch-all below.
        try {
            Token token = getToken(serial);
            validateToken(token);
            
            // The request receives this signer and has MAC validation turned on before process()
            // runs, so processing is done against this token.
            TokenSigner2 multiCipher = new TokenSigner2(token);
            ((TdpParser)request).tdp = multiCipher;
            ((TdpParser)request).validateMac = true;
            ((TdpParser)request).process();

            byte[] longSignature = null;
            String pinString = new String(bytes);
            longSignature = computeTdpSignature(multiCipher, pinString, request);

            SecurIdHelper.logVerbose(logTag, methodName, "longSignature = " + (longSignature != null));        

            // update state
            tokenStorage.saveToken(serial, token);
            return new TransactionSignature(longSignature);
        }
        catch (TokenNotFoundException e) {
            SecurIdHelper.logErrorWithCause(logTag, "TokenNotFoundException", e);
            // A new TokenNotFoundException is thrown, so the original message is dropped.
            throw new TokenNotFoundException();            
        }
        catch (Exception e) {
            SecurIdHelper.logErrorWithCause(logTag, "TransactionSigningException", e);
            throw new TransactionSigningException("Error signing TDP: " + e.getMessage());
        }                   
    }

    /**
     * Reads the data carried by a Transaction Data Payload (TDP).
     *
     * @param serial The serial number for the token to use for this request.
     *
     * @param tdpData An array of bytes representing the Transaction Data Payload.
     *
     * @param request The request used to process the payload.
     *
     * @return The data read from the payload, by key.
     *
     * @throws TransactionSigningException   The payload could not be processed.
     * @throws TokenNotFoundException        Specified token cannot be found.
     * @throws InvalidParameterException     Some parameter has incorrect format.
     * @throws InvalidTokenOperationException  The token's algorithm does not support TDP.
     */
    public HashMap<String, byte[]> getDataFromTdp(String serial, byte[] tdpData, SyncMarker request)
            throws CryptoInitializationException, DatabaseException, TransactionSigningException,
            TokenNotFoundException, EncryptFailException, DecryptFailException, InvalidParameterException,
            InvalidTokenOperationException
    {
        // serial and tdpData are not checked here. A null or empty serial is rejected by getToken
        // through checkStringParameter.
        String methodName = "getDataFromTdp";
        SecurIdHelper.logVerbose(logTag, methodName, "start");
        try {
            Token token = getToken(serial);
            // The algorithm is checked before validateToken, so a token that is both disabled and
            // not algorithm 4 gives InvalidTokenOperationException.
            if(token.metadata.getAlgorithm() != 4)
            {
                SecurIdHelper.logWarn(logTag, methodName, "incorrect algorithm");
                throw new InvalidTokenOperationException();
            }

            validateToken(token);
            TokenSigner2 multiCipher = new TokenSigner2(token);
            HashMap<String, byte[]> resultOfProcessing = multiCipher.getDataFromTdp(tdpData, request);

            SecurIdHelper.logVerbose(logTag, methodName, "end");
            return resultOfProcessing;
        }
        catch (com.rsa.mfasecuridlib.exception.InvalidParameterException ipe) {
            SecurIdHelper.logErrorWithCause(logTag, "InvalidParameterException", ipe);
            throw new InvalidParameterException(ipe.getMessage());
        }
        catch (MfaException e) {
            SecurIdHelper.logErrorWithCause(logTag, "MfaException", e);
            throw new TransactionSigningException(e.getMessage());
        }
    }


    /**
     * Returns the last signature date for managed token.
     * 
     * @param serial The serial number for a token with transaction signing support.
     * @return date of last signing operation for token.
     * @throws InvalidParameterException when method parameter is null.
     * @throws DatabaseException if the token storage is missing.
     * @throws TokenNotFoundException when token lookup fails.
     * @throws CryptoInitializationException when decrypt/encrypt exception
     * @throws DecryptFailException when decryption fails.
     * @throws EncryptFailException when encryption fails.
     * @throws TransactionSigningException when token is disabled.
     */
    public long getTokenLastSignatureDate(String serial) 
            throws CryptoInitializationException, DatabaseException, DecryptFailException, EncryptFailException, 
            InvalidParameterException, TokenNotFoundException, TransactionSigningException 
    {
        String methodName = "getTokenLastSignatureDate";
        SecurIdHelper.logVerbose(logTag, methodName, "start");
        Token token = getToken(serial);
        // A disabled token, or one with another algorithm, throws even though only a stored value
        // is read.
        validateToken(token);
        long lastTxTime = token.metadata.getLastTxTime();
        SecurIdHelper.logVerbose(logTag, methodName, "lastSignatureDate = " + lastTxTime);
        return lastTxTime;
    }

    /**
     * Returns the maximum transaction signature count for the specified token serial number.  The maximum transaction
     * signature count for a token is the maximum number of transactions which can be signed by that token.
     * 
     * @param serial The serial number for a token for which max signature count is obtained.
     * @return The token's maximum transaction signature count.
     * @throws InvalidParameterException when method parameter is null.
     * @throws DatabaseException if the token storage is missing.
     * @throws TokenNotFoundException when token lookup fails.
     * @throws CryptoInitializationException when decrypt/encrypt exception
     * @throws DecryptFailException when decryption fails.
     * @throws EncryptFailException when encryption fails.
     * @throws TransactionSigningException when token is disabled.
     */
    public int getTokenMaxTxCount(String serial) 
            throws CryptoInitializationException, DatabaseException, DecryptFailException, EncryptFailException, 
            InvalidParameterException, TokenNotFoundException, TransactionSigningException 
    {
        String methodName = "getTokenMaxTxCount";
        SecurIdHelper.logVerbose(logTag, methodName, "start");
        Token token = getToken(serial);
        validateToken(token);
        Object lock = TokenSigner2.lock;
        int maxTxCount = token.getMetadata().getMaxTxCount();
        SecurIdHelper.logVerbose(logTag, methodName, "maxTxCount = " + maxTxCount);
        return maxTxCount;
    }

    /**
     * Returns the current transaction signature count for a token with the specified serial number.
     * 
     * @param serial The serial number for a token for which signature count is obtained.
     * @return The token's transaction signature count as known by the SDK.
     * @throws InvalidParameterException when method parameter is null.
     * @throws DatabaseException if the token storage is missing.
     * @throws TokenNotFoundException when token lookup fails.
     * @throws CryptoInitializationException when decrypt/encrypt exception
     * @throws DecryptFailException when decryption fails.
     * @throws EncryptFailException when encryption fails.
     * @throws TransactionSigningException when token is disabled.
     */
    public int getTokenSignatureCount(String serial) 
            throws CryptoInitializationException, DatabaseException, DecryptFailException, EncryptFailException, 
            InvalidParameterException, TokenNotFoundException, TransactionSigningException 
    {        
        String methodName = "getTokenSignatureCount";
        SecurIdHelper.logVerbose(logTag, methodName, "start");
        Token token = getToken(serial);        
        validateToken(token);
        TokenSigner2 signerInstance = new TokenSigner2(token);
        int signatureCount;
        synchronized (signerInstance) {
            signatureCount = signerInstance.tokenStore.getMetadata().getTxCount();
        }
        SecurIdHelper.logVerbose(logTag, "getTokenMaxTxCount", "signatureCount = " + signatureCount);
        return signatureCount;            
    }
    
    /**
     * Returns if a token with the given serial number already exists.
     *
     * @param tokenGuid The serial number of the token.
     * @return True if the token is found, false if it is not.
     * @throws InvalidParameterException when method parameter is null or empty.
     * @throws DatabaseException if the token storage is missing.
     * @throws CryptoInitializationException when decrypt/encrypt exception
     * @throws DecryptFailException when decryption fails.
     * @throws EncryptFailException when encryption fails.      
     */
    public boolean isDuplicateToken(String tokenGuid) throws CryptoInitializationException, DatabaseException, DecryptFailException, EncryptFailException, InvalidParameterException {
        // Only TokenNotFoundException means "not a duplicate". A null or empty serial throws
        // InvalidParameterException instead of returning false.
        String methodName = "isDuplicateToken";
        SecurIdHelper.logVerbose(logTag, methodName, "start");
        boolean isDuplicate = false;
        try {
            getToken(tokenGuid);
            isDuplicate = true;
        }
        catch (TokenNotFoundException e) {
            // do nothing
        }        
        SecurIdHelper.logVerbose(logTag, methodName, "isDuplicate = " + isDuplicate);
        return isDuplicate;
    }

    // helper function for checking that string is valid
    public final void checkStringParameter(String param)
        throws InvalidParameterException
    {
        final String methodName = "testStringParameter";
        
        SecurIdHelper.logVerbose(logTag, methodName, "start");
        // An empty string is rejected the same way as null. Whitespace-only strings pass.
        if(param == null || param.length() == 0) {
            SecurIdHelper.logWarn(logTag, methodName, "param is null");
            throw new InvalidParameterException();
        }
    }

    /**
     * Returns true only when every byte is ASCII '0' to '9'. An empty array returns true.
     */
    public final boolean isNumeric(byte[] bytes) {
        
        boolean isNumeric = true; // set default
        
        // 48 to 57: 0-9 : 48 is ascii value of '0' and 57 is ascii value of '9'
        for(int i = 0; i < bytes.length; i++) {
            if(bytes[i] >= 48 && bytes[i] <= 57)
                isNumeric = true;
            else {
                isNumeric = false;
                break;
            }
        }
        
        return isNumeric;
    }

}
