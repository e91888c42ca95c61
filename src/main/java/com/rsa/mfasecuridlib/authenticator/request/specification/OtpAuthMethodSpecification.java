package com.rsa.mfasecuridlib.authenticator.request.specification;

import com.rsa.mfasecuridlib.internal.CtkipOtpAuthSpecification;
import com.rsa.mfasecuridlib.internal.KeyedOtpAuthSpecification;
import com.rsa.mfasecuridlib.internal.TokenImportRequest;

/** Specifies a one-time password (OTP) authentication method.
 *
 */
public class OtpAuthMethodSpecification extends AuthMethodSpecification{

    /**
     * Returns a plain base instance with no activation data. The other factories return internal
     * subclasses that carry their inputs.
     */
    public static OtpAuthMethodSpecification create() {
        return new OtpAuthMethodSpecification();
    }

    /** Creates a specification for activating an authenticator using CTKIP (Cryptographic Token Key Initialization Protocol)
     *
     * @param url A String containing the CTKIP server URL
     * @param activationCode A String containing the activation code
     * @param allowProducerRoll  A boolean flag passed on to the CTKIP activation
     * @return An {@link OtpAuthMethodSpecification} for the CTKIP activation
     */
    public static OtpAuthMethodSpecification createFromCtkip(String url, final String activationCode, final boolean allowProducerRoll) {
        // The arguments are passed through unchanged. This method does no URL, length or
        // activation-code check of its own.
        return new CtkipOtpAuthSpecification(url, activationCode, allowProducerRoll);
    }


    /** Creates a specification for activating an authenticator using a byte[] containing SDTID data
     *
     * @param stdidData A byte[] containing the seed file data.
     * @param password  A String specifying the password used to decrypt data in the provided data byte[].
     * @return An {@link OtpAuthMethodSpecification} for the SDTID import
     *
     */
    public static OtpAuthMethodSpecification createFromStdid(byte[] stdidData, final String password) {
        // Both SDTID overloads build a TokenImportRequest. This one accepts the seed file as raw
        // bytes.
        return new TokenImportRequest(stdidData, password);
    }

    /** Creates a specification for activating an authenticator using a String containing SDTID data
     *
     * @param stdidData A String containing the SDTID file data.
     * @param password  A String specifying the password used to decrypt data in the provided data String.
     * @return An {@link OtpAuthMethodSpecification} for the SDTID import
     *
     */
    public static OtpAuthMethodSpecification createFromStdid(final String stdidData, final String password) {
        // This String overload builds the same request type as the byte[] overload.
        return new TokenImportRequest(stdidData, password);
    }

    /** Creates a specification for activating an authenticator using the CTF token format
     *
     * @param ctfData  A String containing the token values to be imported.
     * @param password A String containing the password for decrypting token data.
     * @return An {@link OtpAuthMethodSpecification} for the CTF import
     *
     */
    public static OtpAuthMethodSpecification createFromCtf(final String ctfData, final String password) {
        // CTF data is built as a KeyedOtpAuthSpecification, a different type from the SDTID import
        // requests.
        return new KeyedOtpAuthSpecification(ctfData, password);
    }

}
