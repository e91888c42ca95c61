package com.rsa.mfasecuridlib.authenticator.method;

import android.content.Context;

import com.rsa.mfasecuridlib.MfaSecurID;
import com.rsa.mfasecuridlib.exception.CryptoException;
import com.rsa.mfasecuridlib.exception.CryptoInitializationException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.DisabledTokenException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidLengthException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.InvalidPinException;
import com.rsa.mfasecuridlib.exception.InvalidPinLengthException;
import com.rsa.mfasecuridlib.exception.InvalidTdpLengthException;
import com.rsa.mfasecuridlib.exception.InvalidTokenOperationException;
import com.rsa.mfasecuridlib.exception.InvalidTxDataLengthException;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.exception.TokenNotFoundException;
import com.rsa.mfasecuridlib.exception.TransactionSigningException;
import com.rsa.mfasecuridlib.internal.CryptoProvider2;
import com.rsa.mfasecuridlib.internal.CtfUriValidator;
import com.rsa.mfasecuridlib.internal.DeviceIdGenerator;
import com.rsa.mfasecuridlib.internal.DataStore;
import com.rsa.mfasecuridlib.model.OtpAuthProtectionToken;
import com.rsa.mfasecuridlib.model.token.Otp;
import com.rsa.mfasecuridlib.model.token.TokenMetadata;
import com.rsa.mfasecuridlib.model.token.TransactionSignature;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

/**
 * The Authentication Method that is based on OTP token functions such as the mobile authenticator.
 */
public abstract class OtpAuthMethod extends AuthMethod {

    /**
     * Disables the token.
     */
    public abstract void disableToken() throws
            CryptoInitializationException, TokenNotFoundException, InvalidParameterException,
            DecryptFailException, EncryptFailException;

    /**
     * Gets the OTP.
     *
     * @param pin   The PIN received from the user.
     * @param token The authentication toke for confirmation
     * @return The OTP
     * @throws MfaException Error getting OTP.
     */
    public abstract Otp getOtp(byte[] pin, OtpAuthProtectionToken token) throws MfaException;

    /**
     * Gets the next OTP for this token, without the PIN protection.
     *
     * @param counter The PIN received from the user.
     * @return The OTP
     * @throws MfaException Error getting OTP.
     */
    public abstract Otp getNextOtp(byte[] counter) throws MfaException;

    /**
     * Gets the Transaction Signature from this token.
     *
     * @param pin             The PIN received from the user
     * @param transactionData The data to be signed
     * @return The Transaction Signature
     * @throws InvalidPinException             The PIN is not valid for this token.
     * @throws TokenNotFoundException          The token instance no longer exists in the data managers.
     * @throws CryptoInitializationException   Cannot initialize the cryptography engine.
     * @throws InvalidPinLengthException       The length of the PIN is either invalid or missing.
     * @throws DecryptFailException            Error decrypting internal data.
     * @throws EncryptFailException            Error encrypting internal data.
     * @throws InvalidLengthException          The length of the transaction data is either invalid or missing.
     * @throws InvalidTxDataLengthException    The length of the transaction data is either invalid or missing.
     * @throws DisabledTokenException          The token is disabled.
     * @throws InvalidParameterException       One or more arguments in the authentication request is missing.
     * @throws TransactionSigningException     Error signing transaction.
     * @throws CryptoException
     */
    public abstract TransactionSignature getSignature(byte[] pin, byte[] transactionData)
            throws CryptoInitializationException, TokenNotFoundException, InvalidPinException,
            InvalidPinLengthException, DecryptFailException, EncryptFailException, InvalidLengthException,
            InvalidTxDataLengthException, DisabledTokenException, InvalidParameterException,
            TransactionSigningException, CryptoException;

    /**
     * Gets the Transaction Signature from this token.
     *
     * @param pin                        The PIN received from the user
     * @param transactionDataPayloadInfo The data to be signed
     * @return The Transaction Signature
     * @throws InvalidPinException             The PIN is not valid for this token.
     * @throws TokenNotFoundException          The token instance no longer exists in the data managers.
     * @throws CryptoInitializationException   Cannot initialize the cryptography engine.
     * @throws InvalidPinLengthException       The length of the PIN is either invalid or missing.
     * @throws DecryptFailException            Error decrypting internal data.
     * @throws EncryptFailException            Error encrypting internal data.
     * @throws InvalidLengthException          The length of the transaction data is either invalid or missing.
     * @throws TransactionSigningException     Error signing transaction.
     * @throws InvalidTokenOperationException
     * @throws InvalidTdpLengthException       The length of the transaction data is either invalid or missing.
     * @throws InvalidParameterException
     * @throws DisabledTokenException
     * @throws CryptoException
     */
    public abstract TransactionSignature getSignatureForTransactionDataPayload(
            byte[] pin, byte[] transactionDataPayloadInfo)
            throws CryptoInitializationException, TokenNotFoundException, InvalidPinException,
            InvalidPinLengthException, DecryptFailException, EncryptFailException, InvalidLengthException,
            InvalidTdpLengthException, InvalidTokenOperationException, TransactionSigningException,
            CryptoException, InvalidParameterException, DisabledTokenException;

    /**
     * Gets metadata about the token.
     */
    public abstract TokenMetadata getTokenMetadata();

    /**
     * Returns the general device binding ID.
     *
     * @return The device binding ID, represented by a string
     */
    public static String getBindingId(Context context) {
        // The instance is requested only for what getInstance does as a side effect. An
        // MfaException here is dropped, so a binding ID is still produced when that call fails.
        try {
            MfaSecurID.getInstance(context);
        } catch (MfaException e) {
            // ignore
        }
        DataStore mfaDataManager = DataStore.getInstance(context);
        // A new generator is built on each call. The ID it returns comes from the shared
        // DataStore, not from this object.
        DeviceIdGenerator deviceIdGenerator = new DeviceIdGenerator(mfaDataManager, new CryptoProvider2());
        // ensureDeviceId runs before getDeviceId, so the value read back is the one this call has
        // just ensured exists.
        deviceIdGenerator.ensureDeviceId(context);
        return deviceIdGenerator.getDeviceId();
    }

    /**
     * Gets the data fields contained in a transaction data payload.
     *
     * @param ctkipResponse             The transaction data payload, represented by a byte array.
     * @return A map of data field names and values
     * @throws CryptoException                 An error occurred due to bad cryptographic key
     * @throws InvalidParameterException       One or more arguments are missing
     * @throws DecryptFailException            An error occurred while decrypting internal data
     * @throws EncryptFailException            An error occurred while encrypting internal data
     * @throws CryptoInitializationException   An error occurred while preparing the cryptographic functions
     * @throws TokenNotFoundException          The token instance no longer exists in data manager
     * @throws InvalidTokenOperationException  The operation is not valid for this token
     * @throws InvalidLengthException          The length of the payload is not valid
     * @throws InvalidTdpLengthException       The length of the payload is not valid
     * @throws DisabledTokenException          The token is disabled
     * @throws TransactionSigningException
     */
    public abstract HashMap<String, byte[]> getDataFromTransactionDataPayload(byte[] ctkipResponse)
            throws CryptoException, InvalidParameterException, DecryptFailException, CryptoInitializationException,
            TokenNotFoundException, InvalidTokenOperationException, InvalidLengthException,
            InvalidTdpLengthException, DisabledTokenException, EncryptFailException, TransactionSigningException;

    /**
     * Verify that a URI represents a valid CTF request URI.
     *
     * @param uriString CTF request URI.
     * @return True if the URI is a valid CTF request URI.
     */
    public static boolean isValidCtfFormat(String uriString) {
        URI uri = null;

        try {
            // new URI(null) would throw NullPointerException, which this method does not catch.
            // Mapping null to an empty string sends it through the same checks as any other input.
            if (uriString == null) {
                uriString = "";
            }
            uri = new URI(uriString);
        }
        catch (URISyntaxException e) {
            // Malformed input is reported as false rather than thrown, so callers only ever get a
            // boolean.
            return false;
        }

        // Check scheme and path
        if (!CtfUriValidator.isCtfRequestUri(uri)) {
            // Scheme and path are checked first. The query is only looked at once the URI is known
            // to be a CTF request.
            return false;
        }

        // Check query string
        String ctfQuery = uri.getQuery();

        // getQuery returns the decoded query, or null when the URI has none. The validator must
        // therefore accept a null argument.
        if (!CtfUriValidator.isValidCtfQuery(ctfQuery)) {
            return false;
        }

        // True only when both the scheme/path check and the query check pass.
        return true;
    }

    /**
     * Verify that a URI represents a valid CTKIP request URI.
     *
     * @param uriString CTKIP request URI.
     * @return True if the URI is a valid CTKIP request URI.
     */
    public static boolean isValidCtkipFormat(String uriString) {
        URI uri = null;

        try {
            // Null becomes an empty string for the same reason as in isValidCtfFormat, avoiding a
            // NullPointerException from new URI.
            if (uriString == null) {
                uriString = "";
            }
            uri = new URI(uriString);
        }
        catch (URISyntaxException e) {
            return false;
        }

        // Check scheme and path
        if (!CtfUriValidator.isCtkipRequestUri(uri)) {
            // The CTKIP scheme and path must match before the query is examined.
            return false;
        }

        // Check query string
        String ctkipQuery = uri.getQuery();

        // The decoded query, which may be null, decides the result here.
        if (!CtfUriValidator.isValidCtkipQuery(ctkipQuery)) {
            return false;
        }

        return true;
    }
}
