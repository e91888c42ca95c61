package com.rsa.ctkip.exceptions;

import com.rsa.securidlib.exceptions.InvalidParameterException;

/** The CT-KIP server URL is not a valid http(s) URL.
 */
public class CtkipInvalidUrlException extends InvalidParameterException {

    public CtkipInvalidUrlException() {
        super();
    }
}
