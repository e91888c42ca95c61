/*
 * Imports a token from file bytes or a file path, protected by a PIN. The request is validated,
 * the lockout state is checked, and the PIN is moved into a SecretHolder with its raw bytes wiped.
 * The bytes or path are then checked, and the data is parsed into token metadata by TokenBuilder.
 * A first attempt parses as UTF-8. A DecryptFailException triggers exactly one retry as
 * ISO-8859-1, re-reading the file if a path was given. A token whose serial number already exists
 * is rejected. Otherwise the metadata goes to the inherited importAuthenticator together with the
 * session id.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.authenticator.Authenticator;
import com.rsa.mfasecuridlib.exception.CryptoInitializationException;
import com.rsa.mfasecuridlib.exception.DatabaseFullException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.DuplicateTokenException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.ExpiredTokenException;
import com.rsa.mfasecuridlib.exception.InvalidDeviceBindingException;
import com.rsa.mfasecuridlib.exception.InvalidParameterException;
import com.rsa.mfasecuridlib.exception.TokenImportFailureException;
import com.rsa.mfasecuridlib.exception.TokenNotFoundException;
import com.rsa.mfasecuridlib.exception.UnsupportedTokenFormatException;
import com.rsa.mfasecuridlib.exception.WrongFormFactorException;

import common.support.util.helpers.StringUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * SdtidTokenImporter is responsible of handling sdtid flow logic.
 *
 */
public class SdtidTokenImporter extends AuthenticatorImporter {
    /**
     * Tag passed to every log and parameter-error call in this class.
     */
    public static final String logTag = "com.rsa.mfasecuridlib.internal.n7";

    /**
     * The MfaMarker is cast to CryptoProvider for the superclass, so passing any other
     * implementation throws ClassCastException here.
     */
    public SdtidTokenImporter(MfaMarker cryptoProvider, KeyManager2 keyStorage,
                              DataStore dataManager) {
        super((CryptoProvider) cryptoProvider, keyStorage, dataManager);
    }

    public Authenticator importToken(TokenImportRequest importTokenRequest, String sessionId)
            throws DatabaseFullException, DuplicateTokenException, WrongFormFactorException,
            DecryptFailException, ExpiredTokenException, TokenImportFailureException, EncryptFailException, CryptoInitializationException, TokenNotFoundException, UnsupportedTokenFormatException, InvalidDeviceBindingException, InvalidParameterException {

        SecurIdHelper.logVerbose(logTag, "process", "start processing sdtid request");
        // Rejects the request with 2200 in these cases: the request is null, both fileData and
        // filePath are null, the PIN is null, or the PIN is longer than 24 characters. An empty
        // PIN passes this check.
        if (null == importTokenRequest || (null == importTokenRequest.fileData && null == importTokenRequest.filePath) || null == importTokenRequest.pin || importTokenRequest.pin.length() > 24) {
            throw StringUtils.logInvalidParameter(logTag, "process", "import sdtid token processing has invalid paramteres error", 2200);
        }
        // The lockout check comes before any PIN handling or file reading, so a locked-out store
        // fails fast with 2201.
        if (tokenFactory.isLockedOut()) {
            SecurIdHelper.logWarn(logTag, "process", "import sdtid token processing database is full error");
            throw new DatabaseFullException(2201);
        }
       
        SecretHolder sdtidSecret = new SecretHolder(serviceStore);
        // The PIN bytes use the platform default charset. They are copied into the SecretHolder,
        // and then the raw array is wiped through serviceStore, which must be an AesGcmCipher or
        // the cast fails.
        byte[] pin = importTokenRequest.pin.getBytes();
        sdtidSecret.setSecret(pin);
        ((AesGcmCipher) serviceStore).secureWipe(pin);
        // Builds the device id source that the validator uses and the token builder relies on
        // during parsing.
        DeviceIdGenerator deviceIdHolder = new DeviceIdGenerator(dataStore, serviceStore);
        TokenValidator tokenValidator = new TokenValidator(deviceIdHolder);
        TokenMetadataHolder newToken;
        XmlParser xmlParser = null;
        byte[] inBytes = importTokenRequest.fileData;
        String fileName = importTokenRequest.filePath;
        DefaultCompletionListener listener = new DefaultCompletionListener();
        TokenBuilder tokenBuilder;

        // TokenImportRequest's constructors set only one of fileData and filePath. An empty byte
        // array is rejected with 2200, while a path goes through the checks below.
        if (null != inBytes && inBytes.length == 0) {
            throw StringUtils.logInvalidParameter(logTag, "process", "import sdtid token processing  file data length is 0 error", 2200);
        } else if (null == inBytes && fileName != null) {
            // The trimmed path is used both for the checks and for reading. It must be 1 to 256
            // characters long.
            fileName = fileName.trim();
            if (fileName.length() == 0 || fileName.length() > 256) {
                throw StringUtils.logInvalidParameter(logTag, "process", "import sdtid token processing file path invalid error", 2200);
            }
            // The extension is compared in lower case under Locale.ROOT, so "Token.SDTID" is
            // accepted whatever the device locale. Any other extension gives
            // TokenImportFailureException 2203 rather than a parameter error.
            if (!fileName.toLowerCase(Locale.ROOT).endsWith(".sdtid") && !fileName.toLowerCase(Locale.ROOT).endsWith(".rsats")) {
                SecurIdHelper.logWarn(logTag, "process", "import sdtid token processing file extension error");
                throw new TokenImportFailureException(2203);
            }
        } else if (null == inBytes && null == fileName) {
            throw StringUtils.logInvalidParameter(logTag, "process", "import sdtid token processing all params are invalid error", 2200);
        }

        try {
            // The file is read only when a path was given. Caller-supplied bytes are parsed as
            // they are.
            if (fileName != null) {
                SecurIdHelper.logVerbose(logTag, "process", "trying to read file from filepath");
                inBytes = readInputFile(fileName, "UTF-8");
            }
            xmlParser = new XmlParser("UTF-8");
            tokenBuilder = new TokenBuilder(xmlParser, listener, serviceStore, tokenValidator);
            newToken = tokenBuilder.buildToken(inBytes, sdtidSecret);
            SecurIdHelper.logVerbose(logTag, "process", "sdtid data was successfully imported");

        } catch (com.rsa.mfasecuridlib.exception.DecryptFailException e) {
            // Only DecryptFailException causes the retry. Any other exception from the first
            // attempt reaches the caller directly, and a failure in the retry propagates as well.
            SecurIdHelper.logInfo(logTag, "process", "sdtid import failed with status " + e.getStatus());
            if (fileName != null) {
                SecurIdHelper.logVerbose(logTag, "process", "trying to read file from filepath v2");
                // The file is re-read with the other encoding because readInputFile decodes and
                // re-encodes with it. Caller-supplied bytes are reused unchanged, and only the
                // parser's encoding differs.
                inBytes = readInputFile(fileName, "ISO-8859-1");
            }
            xmlParser = new XmlParser("ISO-8859-1");
            tokenBuilder = new TokenBuilder(xmlParser, listener, serviceStore, tokenValidator);
            newToken = tokenBuilder.buildToken(inBytes, sdtidSecret);
            SecurIdHelper.logVerbose(logTag, "process", "sdtid data was successfully imported v2");
        }
        // The duplicate check runs only after parsing succeeds, because the serial number comes
        // from the parsed metadata. The serial number is carried in the 2202 exception.
        if (tokenFactory.tokenExists(newToken.metadata.serialNumber)) {
            SecurIdHelper.logWarn(logTag, "process", "import sdtid token processing duplicated token error");
            throw new DuplicateTokenException(String.valueOf(2202), 2202, newToken.metadata.serialNumber);
        }

        String mNextTokenSerialNumber =newToken.metadata.serialNumber;
        SecurIdHelper.logVerbose(logTag, "process", "import sdtid token done with next serial number: " + mNextTokenSerialNumber);

        // The new token is handed to the inherited importAuthenticator along with the session id.
        Authenticator authenticator = this.importAuthenticator(newToken, sessionId);
        SecurIdHelper.logVerbose(logTag, "process", "end processing sdtid request");
        return authenticator;
    }

    /**
     * Reads the file as text line by line in enc, adds "\n" after every line, and returns the text
     * encoded again in enc. This turns CRLF into LF and adds a final newline, so "a\r\nb" becomes
     * "a\nb\n".
     */
    public final byte[] readInputFile(String inputFile, String enc) throws TokenImportFailureException {
        SecurIdHelper.logVerbose(logTag, "readInputFile", "start reading file");
        StringBuilder fileData = new StringBuilder();
        String s_fileData;
        try {
            InputStream input = new FileInputStream(inputFile);
            try {
                BufferedReader reader;
                // An empty encoding name makes the reader use the platform default charset.
                if (enc.equals("")) {
                    reader = new BufferedReader(new InputStreamReader(input));
                } else {
                    reader = new BufferedReader(new InputStreamReader(input, enc));
                }
                String strLine = null;
                while ((strLine = reader.readLine()) != null) {
                    fileData.append(strLine).append("\n");
                }
            } finally {
                // The stream is closed even when reading throws. Open and read failures, including
                // an unsupported name given to InputStreamReader, all surface as 2204.
                input.close();
            }
            s_fileData = fileData.toString();

        } catch (IOException e) {
            SecurIdHelper.logErrorWithCause(logTag, "unable to read file", e);
            throw new TokenImportFailureException(2204);
        }

        byte[] inBytes;
        try {
            inBytes = (s_fileData == null) ? null : s_fileData.getBytes(enc);
        } catch (UnsupportedEncodingException e1) {
            // If enc is not a supported charset name, the text is encoded with the platform
            // default charset.
            inBytes = s_fileData.getBytes();
        }
        SecurIdHelper.logVerbose(logTag, "readInputFile", "end reading file");
        return inBytes;
    }
}
