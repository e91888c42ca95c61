package com.rsa.mfasecuridlib.exception;

/**Creating a connection to the CTKIP server failed.
 */
public class CtkipOpenConnectionException extends CtkipException {
    /**
     * A CtkipException, so a catch for CtkipException also handles this.
     */
    public CtkipOpenConnectionException(int status) {
        super(status);
    }

    public CtkipOpenConnectionException(String message, int status) {
        super(message, status);
    }
}
