package com.rsa.mfasecuridlib.exception;

/**The activation code is empty or exceeds the allowed maximum length.
 */
public class CtkipInvalidActivationCodeLengthException extends InvalidParameterException {
    public CtkipInvalidActivationCodeLengthException(int status) {
        super(status);
    }
}
