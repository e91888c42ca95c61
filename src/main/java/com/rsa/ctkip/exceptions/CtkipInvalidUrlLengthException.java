package com.rsa.ctkip.exceptions;

import com.rsa.securidlib.exceptions.InvalidParameterException;

/** The CT-KIP server URL is empty or too long.
 */
public class CtkipInvalidUrlLengthException extends InvalidParameterException {

    public CtkipInvalidUrlLengthException() {
        super();
    }
}
