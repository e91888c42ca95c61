package com.rsa.mfasecuridlib.exception;

/**Data could not be parsed as valid XML.
 */
public class XmlParseException extends MfaException {
    /**
     * With no message given, getMessage() returns the status number as text.
     */
    public XmlParseException(int status) {
        super(status);
    }

    public XmlParseException(String message, int status) {
        super(message, status);
    }
}
