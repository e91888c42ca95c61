/*
 * CtkipException subtype for failed exchanges with the CTKIP server, so catching CtkipException or
 * MfaException also handles it.
 */
package com.rsa.mfasecuridlib.exception;

/**Communication with the CTKIP server failed.
 */
public class CtkipCommunicationException extends CtkipException {
    public CtkipCommunicationException(int status) {
        super(status);
    }

    public CtkipCommunicationException(String message, int status) {
        super(message, status);
    }
}
