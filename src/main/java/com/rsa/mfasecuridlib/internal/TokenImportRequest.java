package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.authenticator.request.specification.OtpAuthMethodSpecification;

/**
 * <P>TokenImportRequest is a class that keeps data which is related to sdtid import request.
 * For import, a user can provide file-byte stream or file-path. </P>
 */
public class TokenImportRequest extends OtpAuthMethodSpecification {
    /**
     * Each constructor sets exactly one of filePath and fileData, leaving the other null. The PIN
     * is not checked here; the importer requires it non-null and at most 24 characters.
     */
    public final String filePath;
    public final String pin;
    public final byte[] fileData;

    /**
     * Constructor of {@link TokenImportRequest}.
     */
    public TokenImportRequest(byte[] fileData, String pin) {
        this.fileData = fileData;
        this.pin = pin;
        this.filePath = null;
    }

    /**
     * Constructor of {@link TokenImportRequest}.
     */
    public TokenImportRequest(String filePath, String pin) {
        this.filePath = filePath;
        this.pin = pin;
        this.fileData = null;
    }
}
