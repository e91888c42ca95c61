/*
 * Wraps a token's transaction signature bytes in a SecretHolder backed by a CryptoProvider2. It
 * hands them back either whole or reduced through TokenSigner2 to SHORT_SIGNATURE_LENGTH. The
 * constructor stores the bytes with setSecret, and both getters read them back with decryptSecret,
 * so each getter relies on a constructor that was given a non-null array. Failures are logged
 * through SecurIdHelper and rethrown as the library's own exception types, keeping the status
 * code.
 */
package com.rsa.mfasecuridlib.model.token;

import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.TransactionSigningException;
import com.rsa.mfasecuridlib.internal.CryptoProvider2;
import com.rsa.mfasecuridlib.internal.SecretHolder;
import com.rsa.mfasecuridlib.internal.SecurIdHelper;
import com.rsa.mfasecuridlib.internal.CryptoProvider;
import com.rsa.mfasecuridlib.internal.TokenSigner2;

public class TransactionSignature {

    public static final String TDP_VERSION = "tdpVersion";
    public static final String TDP_TRANSACTIONID = "tdpTransactionID";
    public static final String TDP_TRANSACTIONDATA = "tdpTransactionData";
    public static final String TDP_SERIALNUMBER = "tdpSerialNumber";
    public static final String TDP_KEYTIME = "tdpKeytime";
    public static final int SHORT_SIGNATURE_LENGTH = 8;

    public CryptoProvider signatureSink;
    public SecretHolder signatureBuilder;

    public TransactionSignature(byte[] token) throws EncryptFailException {
        // With a null token neither field is assigned, so both stay null.
        if (token != null) {
            signatureSink = new CryptoProvider2();
            signatureBuilder = new SecretHolder(signatureSink);
            // A DecryptFailException raised while storing the secret is reported as
            // EncryptFailException with the same message and status, so callers of the constructor
            // see one failure type.
            try {
                signatureBuilder.setSecret(token);
            } catch (DecryptFailException e) {
                SecurIdHelper.logErrorWithCause("com.rsa.mfasecuridlib.model.token.TransactionSignature", "DecryptFailException",
                                                e);
                throw new EncryptFailException(e.getMessage(), e.getStatus());
            }
        }
    }

    /**
     * Returns the full signature bytes as decryptSecret yields them; a decrypt failure becomes
     * TransactionSigningException with the same message and status.
     */
    public final byte[] getLongSignature() throws TransactionSigningException {
        try {
            return signatureBuilder.decryptSecret();
        } catch (DecryptFailException e) {
            SecurIdHelper.logErrorWithCause("com.rsa.mfasecuridlib.model.token.TransactionSignature", "DecryptFailException", e);
            throw new TransactionSigningException(e.getMessage(), e.getStatus());
        }
    }

    /**
     * Decrypts the full signature, then shortens it with SHORT_SIGNATURE_LENGTH. Both failure
     * kinds become TransactionSigningException carrying only the status, not the message. The
     * initial empty value is always either overwritten or abandoned by a throw.
     */
    public final String getShortSignature() throws TransactionSigningException {
        String shortSignature = "";
        try {
            byte[] sig = signatureBuilder.decryptSecret();
            shortSignature = TokenSigner2.getShortSignatureFromLong(sig, SHORT_SIGNATURE_LENGTH);
        } catch (DecryptFailException e) {
            SecurIdHelper.logErrorWithCause("com.rsa.mfasecuridlib.model.token.TransactionSignature", "DecryptFailException", e);
            throw new TransactionSigningException(e.getStatus());
        } catch (InvalidParameterException e) {
            SecurIdHelper.logErrorWithCause("com.rsa.mfasecuridlib.model.token.TransactionSignature", "InvalidParameterException", e);
            throw new TransactionSigningException(e.getStatus());
        }
        return shortSignature;
    }
}
