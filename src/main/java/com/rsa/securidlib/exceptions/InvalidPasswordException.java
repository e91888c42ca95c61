package com.rsa.securidlib.exceptions;

/** The password is wrong.
 */
public class InvalidPasswordException extends SecurIDLibException {

    public InvalidPasswordException() {
        super();
    }
}
