package com.rsa.mfasecuridlib.exception;

/**Base unchecked exception class for the library.
 *
 */
public class MfaRuntimeException extends RuntimeException {

    /**
     * Unchecked and not a subclass of MfaException, so a catch for MfaException never handles it.
     */
    public final int status;

    /**Creates an instance of MfaRuntimeException
     * @param status A int value containing a status code
     */
    public MfaRuntimeException(int status) {
        // With no message given, the status becomes the message text. For example, status 7 gives
        // getMessage() "7".
        super(String.valueOf(status));
        this.status = status;
    }


    /**Creates an instance of MfaRuntimeException
     * @param status A int value containing a status code
     * @param message A String containing a message describing the exception or error
     */
    public MfaRuntimeException(String message, int status) {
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
