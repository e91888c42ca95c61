package com.rsa.ctkip.exceptions;

import com.rsa.securidlib.exceptions.InvalidParameterException;

/** The activation code is empty or too long.
 */
public class CtkipInvalidActivationCodeLengthException extends InvalidParameterException {

    public CtkipInvalidActivationCodeLengthException() {
        super();
    }
}
