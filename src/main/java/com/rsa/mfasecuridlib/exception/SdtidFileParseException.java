/*
 * TokenImportFailureException subtype for SDTID data that cannot be parsed, so catching import
 * failures covers it.
 */
package com.rsa.mfasecuridlib.exception;

/**Unable to parse SDTID file.
 */
public class SdtidFileParseException extends TokenImportFailureException {
    public SdtidFileParseException(int status) {
        super(status);
    }

    public SdtidFileParseException(String message, int status) {
        super(message, status);
    }
}
