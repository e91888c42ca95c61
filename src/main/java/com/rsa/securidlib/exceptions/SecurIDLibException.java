package com.rsa.securidlib.exceptions;

/** Base exception of the soft-token library API (AndroidSecurIDLib).
 *
 * Every other exception of this package extends it, so callers may catch the specific
 * type first and this one last.
 */
public class SecurIDLibException extends Exception {

    public SecurIDLibException() {
        super();
    }

    public SecurIDLibException(String message) {
        super(message);
    }
}
