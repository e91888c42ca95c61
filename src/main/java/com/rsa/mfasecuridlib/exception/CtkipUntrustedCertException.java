package com.rsa.mfasecuridlib.exception;

/**The SSL certificate provided by the CTKIP server is not trusted.
 */
public class CtkipUntrustedCertException extends CtkipException {
    /**
     * A CtkipException, so a catch for CtkipException also handles this.
     */
    public CtkipUntrustedCertException(int status) {
        super(status);
    }

    public CtkipUntrustedCertException(String message, int status) {
        super(message, status);
    }
}
