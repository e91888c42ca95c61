/*
 * TokenImportFailureException subtype, so a handler catching import failures also catches a wrong
 * CTF password and its status code.
 */
package com.rsa.mfasecuridlib.exception;

/**Wrong password during CTF import.
 */
public class CtfPasswordIncorrectException extends TokenImportFailureException {
    public CtfPasswordIncorrectException(int status) {
        super(status);
    }

    public CtfPasswordIncorrectException(String message, int status) {
        super(message, status);
    }
}
