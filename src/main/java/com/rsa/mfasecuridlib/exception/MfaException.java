package com.rsa.mfasecuridlib.exception;

/** Base exception class for the library.
 *
 * Includes a status code to be handled programmatically.
 */
public class MfaException extends Exception {

    /**
     * Public and final, so it is fixed at construction and readable directly or through
     * getStatus().
     */
    public final int status;

    /**Creates an instance of MfaException
     * @param status A int value containing a status code
     */
    public MfaException(int status) {
        // With no message given, the status becomes the message text. For example, status 42 gives
        // getMessage() "42".
        super(String.valueOf(status));
        this.status = status;
    }


    /**Creates an instance of MfaException
     * @param status A int value containing a status code
     * @param message A String containing a message describing the exception or error
     */
    public MfaException(String message, int status) {
        // The message replaces the status text. The status is then available only through the
        // field or getStatus().
        super(message);
        this.status = status;
    }


    /** Returns the status code for this exception.
     *
     * @return the status code for this exception.
     */
    public int getStatus() {
        return status;
    }
}
