/*
 * Exposes the token library's public API on Android. The constructor builds, in order, the FIPS
 * crypto setup, the shared DataStore, a password key manager, a device-id generator and a
 * TransactionSigner, and then runs a one-time migration of tokens from a legacy database. Token
 * imports from a CTF string, a CTKIP server exchange, raw data or a file each build a
 * TokenMetadataHolder through a builder, check for duplicates by serial number, and pass the
 * holder to the TransactionSigner for storage. OTP generation, signatures, renaming, disabling and
 * deletion first use isTokenValid to confirm the serial names a stored entry of type 1, then work
 * through the same signer and storage. PIN arrays supplied by callers are copied into a
 * SecureKeyHolder, and the caller's array is then destroyed.
 */
package com.rsa.securidlib.android;

import static com.rsa.mfasecuridlib.internal.SecurIdHelper.logErrorWithCause;
import static com.rsa.mfasecuridlib.internal.SecurIdHelper.logVerboseWithDetails;
import static com.rsa.mfasecuridlib.internal.SecurIdHelper.logVerbose;
import static com.rsa.mfasecuridlib.internal.SecurIdHelper.logWarn;
import static com.rsa.mfasecuridlib.internal.SecurIdHelper.toSecurIdException;

import android.content.Context;
import android.util.Base64;

import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeLengthException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlLengthException;
import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.internal.DeviceIdProvider;
import com.rsa.mfasecuridlib.internal.DeviceIdGenerator;
import com.rsa.mfasecuridlib.internal.SettingsAccessor;
import com.rsa.mfasecuridlib.internal.DataStore;
import com.rsa.mfasecuridlib.internal.TokenValidator;
import com.rsa.mfasecuridlib.internal.SecurIdHelper;
import com.rsa.mfasecuridlib.internal.CryptoProviders;
import com.rsa.mfasecuridlib.internal.KeyManager2;
import com.rsa.mfasecuridlib.internal.TdpParser;
import com.rsa.mfasecuridlib.internal.CtfUriValidator;
import com.rsa.mfasecuridlib.internal.PasswordKeyManager;
import com.rsa.mfasecuridlib.internal.TokenBuilder;
import com.rsa.mfasecuridlib.internal.SecretHolder;
import com.rsa.mfasecuridlib.internal.Token;
import com.rsa.mfasecuridlib.internal.XmlParser;
import com.rsa.mfasecuridlib.internal.TransactionSigner;
import com.rsa.mfasecuridlib.internal.TokenMetadataHolder;
import com.rsa.mfasecuridlib.internal.SecureCryptoProvider;
import com.rsa.mfasecuridlib.internal.CtkipAuthenticatorCreator;
import com.rsa.mfasecuridlib.internal.SecureKeyHolder;
import com.rsa.mfasecuridlib.internal.AuthenticatorImporter;
import com.rsa.mfasecuridlib.internal.RsaBlockEncryptor;
import com.rsa.mfasecuridlib.internal.CryptoProvider;
import com.rsa.mfasecuridlib.internal.CtfTokenFactory;
import com.rsa.mfasecuridlib.internal.CryptoProvider;
import com.rsa.mfasecuridlib.internal.IsoTime;
import com.rsa.mfasecuridlib.internal.DefaultCompletionListener;
import com.rsa.mfasecuridlib.internal.KeyManager3;
import com.rsa.mfasecuridlib.internal.CryptoProvider2;
import com.rsa.mfasecuridlib.internal.OtpGenerator;
import com.rsa.mfasecuridlib.internal.TokenDatabaseHelper;
import com.rsa.mfasecuridlib.internal.CipherMode;
import com.rsa.mfasecuridlib.internal.EncodedParams;
import com.rsa.mfasecuridlib.internal.TokenBuilder5;
import com.rsa.mfasecuridlib.internal.TokenSigner2;
import com.rsa.mfasecuridlib.internal.PaddingMode;
import com.rsa.mfasecuridlib.internal.TokenRecordManager;
import com.rsa.mfasecuridlib.internal.SecureVolleyClient;
import com.rsa.mfasecuridlib.internal.TokenRecordStore;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.TransactionSignature;
import com.rsa.securidlib.exceptions.CryptoException;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DisabledTokenException;
import com.rsa.securidlib.exceptions.DuplicateTokenException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPasswordException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.InvalidTokenOperationException;
import com.rsa.securidlib.exceptions.InvalidTxDataLengthException;
import com.rsa.securidlib.exceptions.MaxSignaturesExceededException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.exceptions.TransactionSigningException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * One instance owns the whole object graph built in its constructor. Token-changing methods and
 * OTP or signature generation are synchronized on the instance, so calls on one object run one at
 * a time.
 */
public final class AndroidSecurIDLib {
    /**
     * Upper bound on stored entries of type 1. isDatabaseFull compares against it before each
     * import, so a store holding 10 such entries rejects any further import with
     * DatabaseFullException.
     */
    public static final int SECURIDLIB_MAX_TOKEN_COUNT = 10;

    /**
     * Longest file path, in characters before trimming, that importTokenFromFile accepts. A path
     * of 257 characters is rejected with InvalidParameterException.
     */
    public static final int SECURIDLIB_MAX_FILEPATH_LEN = 256;

    /**
     * Together with MINOR_VERSION and PATCH_VERSION, this forms the string that getLibraryInfo
     * returns, "4.0.0".
     */
    public static final int MAJOR_VERSION = 4;

    public static final int MINOR_VERSION = 0;

    public static final int PATCH_VERSION = 0;

    /**
     * Crypto provider shared by every component built in the constructor. It is also registered
     * with SecureKeyHolder, and the import methods load it with the import key through
     * setImportKey.
     */
    public CryptoProvider2 keyStore;

    /**
     * Holds the caller-supplied password key. clearPasswordKey clears its secrets, and KeyManager2
     * receives it at construction.
     */
    public PasswordKeyManager passwordKeyManager;

    /**
     * Password-protected key store handed to every importToken call and to the CTKIP update path.
     * updatePasswordKey re-keys it.
     */
    public KeyManager2 passwordKeyStore;

    /**
     * Produces the device id returned by getDeviceId. The constructor calls ensureDeviceId on it
     * before any token builder is created.
     */
    public DeviceIdGenerator deviceGenerator;

    /**
     * Signer and token gateway that most operations go through: lookups by serial, duplicate
     * checks, imports, signatures and saves.
     */
    public TransactionSigner tokenManager;

    /**
     * Validator passed into every token builder as a constructor argument. Despite its name, it
     * holds a TokenValidator built from the device-id generator.
     */
    public TokenValidator tokenBuilder;

    /**
     * Process-wide DataStore instance obtained from the context. isTokenValid and isDatabaseFull
     * query its authMethodStore directly.
     */
    public DataStore tokenStorage;

    /**
     * Application context supplied to the constructor. importOldData uses it to locate the legacy
     * database, and the CTKIP client is created from it.
     */
    public Context context;

    /**
     * Turns a binary key into the string form the password manager expects: Base64 with no line
     * wrapping. Null and zero-length arrays both map to null, so passing an empty key gives the
     * same result as passing no key.
     */
    public static String getKey(byte[] key) {
        return key != null && key.length > 0 ?
            Base64.encodeToString(key, Base64.NO_WRAP) : null;
    }

    /**
     * Builds the library with no password key. getKey(null) yields null, and that null is
     * forwarded to the String constructor.
     */
    public AndroidSecurIDLib(Context ctx)
        throws SecurIDLibException {
        this(ctx, getKey(null));
    }

    /**
     * Builds the library with a binary key, which is Base64-encoded first. To change the password
     * later, use the byte[] overload of updatePasswordKey so that old and new values get the same
     * encoding.
     */
    public AndroidSecurIDLib(Context ctx, byte[] key)
        throws SecurIDLibException  {
        this(ctx, getKey(key));
    }

    /**
     * Main constructor; the other two delegate here. The order of steps matters: FIPS init must
     * succeed before any provider is created, the password must be set on PasswordKeyManager
     * before KeyManager2 reads it, and the device id must exist before TokenValidator is built
     * from the generator.
     */
    public AndroidSecurIDLib(Context ctx, String strPass)
        throws SecurIDLibException  {

        logVerbose(AndroidSecurIDLib.class.getName(), "constructor", "start");
        // A null context fails fast, before any crypto or storage is touched, and surfaces as
        // InvalidParameterException.
        if (ctx == null) {
            logWarn(AndroidSecurIDLib.class.getName(), "constructor",
                "context is null");
            throw new InvalidParameterException();
        }
        context = ctx;

        try {
            // An MfaException from FIPS initialization is logged and replaced by a plain
            // SecurIDLibException, so the cause reaches callers only through the log.
            CryptoProviders.initFips(ctx);
        } catch (MfaException ex) {
            logErrorWithCause(AndroidSecurIDLib.class.getName(),
                MfaException.class.getSimpleName(), ex);
            throw new SecurIDLibException();
        }
        tokenStorage = DataStore.getInstance(ctx);

        keyStore = new CryptoProvider2();
        // Registers the same provider globally for SecureKeyHolder. Every SecureKeyHolder made
        // later by the PIN-handling methods relies on this registration.
        SecureKeyHolder.setProvider(keyStore);

        passwordKeyManager = new PasswordKeyManager(keyStore);
        passwordKeyManager.setPasswordKey(strPass);

        try {
            // KeyManager2 may need to decrypt or encrypt stored key material while it is being
            // created. Either failure aborts construction with a generic SecurIDLibException.
            passwordKeyStore = new KeyManager2(
                ctx, passwordKeyManager, tokenStorage);
        } catch (DecryptFailException ex) {
            logErrorWithCause(AndroidSecurIDLib.class.getName(),
                DecryptFailException.class.getSimpleName(), ex);
            throw new SecurIDLibException();
        } catch (EncryptFailException ex) {
            logErrorWithCause(AndroidSecurIDLib.class.getName(),
                EncryptFailException.class.getSimpleName(), ex);
            throw new SecurIDLibException();
        }

        deviceGenerator = new DeviceIdGenerator(tokenStorage, keyStore);
        // Creates and stores a device id if none exists yet. TokenValidator and the token builders
        // read the id through this generator.
        deviceGenerator.ensureDeviceId(ctx);

        try {
            // The internal InvalidParameterException is translated into the public exception type
            // of the same simple name.
            tokenBuilder = new TokenValidator(deviceGenerator);
        } catch (com.rsa.mfasecuridlib.exception.InvalidParameterException ex) {
            logErrorWithCause(AndroidSecurIDLib.class.getName(),
                    InvalidParameterException.class.getSimpleName(), ex);
            throw new InvalidParameterException();
        }
        // The record manager combines storage, the crypto provider and the password key store. The
        // TransactionSigner wraps it and becomes tokenManager.
        TokenRecordManager db = new TokenRecordManager(
            tokenStorage, keyStore, passwordKeyStore);
        tokenManager = new TransactionSigner(db, keyStore);

        // Migration runs last because it needs keyStore, passwordKeyStore, deviceGenerator and
        // tokenStorage to be fully built.
        importOldData(strPass);
    }

    /**
     * One-time migration from the legacy "securidDB" database, gated by settings flag 6. The flag
     * is set to true on every exit path: after a normal run, and also before rethrowing any
     * Throwable. A failed migration is therefore not retried on the next construction.
     */
    public final void importOldData(String pass) {
        SettingsAccessor settings = new SettingsAccessor(tokenStorage);
        if(!settings.getFlag(6)) {
            try {
                try {
                    String databaseName = TokenDatabaseHelper.DATABASE_NAME;
                    // Migration runs only when the legacy database file exists. Otherwise the
                    // method just sets the flag.
                    if (context.getDatabasePath("securidDB").exists()) {
                        logVerbose(AndroidSecurIDLib.class.getName(), "importOldData", "import is required");

                        DeviceIdProvider deviceIdProvider = new DeviceIdProvider(context);
                        // The legacy records are read with a separate crypto provider built from
                        // the legacy device-id provider, using CBC with PKCS5 padding.
                        SecureCryptoProvider crypto = new SecureCryptoProvider(context, deviceIdProvider, CipherMode.CBC, PaddingMode.PKCS5Padding);

                        CryptoProvider registry = CryptoProvider.getInstance();
                        // The shared CryptoProvider registry gets the legacy crypto only if
                        // nothing has claimed it yet, so an existing registration is kept.
                        if (registry.crypto == null) {
                            registry.crypto = crypto;
                        }
                        // Gives the legacy key manager the same password that the new store was
                        // opened with, so the legacy records can be decrypted.
                        KeyManager3.setPasswordKey(pass, context);

                        TokenRecordStore storage = new TokenRecordStore(context);
                        Vector<com.rsa.mfasecuridlib.internal.Token> tokens = storage.readRecords(context);

                        // The legacy device id is copied into the new settings under key 5 only
                        // when at least one legacy token exists.
                        if (tokens.size() > 0) {
                            logVerbose(AndroidSecurIDLib.class.getName(), "importOldData", "tokens are present");
                            String deviceId = deviceIdProvider.getDeviceId();
                            deviceGenerator.accessor.setValue(5, deviceId);

                            // Each token is imported on its own. An MfaException for one token is
                            // logged and the loop moves on, so one bad record does not stop the
                            // others.
                            for (com.rsa.mfasecuridlib.internal.Token t : tokens) {
                                try {
                                    AuthenticatorImporter tokenImporter = new AuthenticatorImporter(keyStore, passwordKeyStore, tokenStorage);
                                    TokenMetadataHolder meta = t.toExternalToken(keyStore);
                                    // A token whose conversion to an external holder returns null
                                    // is skipped silently. Imported tokens keep their legacy
                                    // nickname.
                                    if (meta != null) {
                                        tokenImporter.importAuthenticator(meta, t.metadata.getNickname());
                                    }
                                } catch (MfaException e) {
                                    logErrorWithCause(AndroidSecurIDLib.class.getName(), MfaException.class.getSimpleName(), e);
                                }
                            }
                        }

                        logVerbose(AndroidSecurIDLib.class.getName(), "importOldData", "init all paramateres");
                        CryptoProvider currentRegistry = CryptoProvider.getInstance();
                        // Second check of the registry after the import. If the crypto slot is
                        // still empty, the legacy crypto is installed there.
                        if (currentRegistry.crypto == null) {
                            currentRegistry.crypto = crypto;
                            logVerbose(AndroidSecurIDLib.class.getName(), "importOldData", "crypto is not valid");
                        }
                    }
                } catch (SecurIDLibException ex) {
                    logErrorWithCause(AndroidSecurIDLib.class.getName(),
                            "migration error", ex);
                }
            } catch (Throwable ex) {
                settings.setFlag(6, true);
                throw ex;
            }
        }
        settings.setFlag(6, true);
    }

    /**
     * Counts stored entries of type 1 in a freshly obtained DataStore. The store is full at 10 or
     * more, so the 10th import succeeds and the 11th is refused.
     */
    public final boolean isDatabaseFull() {
        return DataStore.getInstance(context).authMethodStore.countByType(1) >= SECURIDLIB_MAX_TOKEN_COUNT;
    }

    /**
     * Reads a text file line by line and re-encodes it to bytes in the given encoding. An empty
     * encoding name makes the reader use the platform default charset.
     */
    public final byte[] readFileBytes(String filePath, String encoding)
        throws TokenImportFailureException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader;
        String stringInFile;
        try {
            // An unsupported encoding name makes the InputStreamReader constructor throw
            // UnsupportedEncodingException. That is an IOException, so it ends up as
            // TokenImportFailureException like a missing file.
            InputStream is = new FileInputStream(filePath);
            try {
                if (encoding.equals("")) { 
                    reader = new BufferedReader(new InputStreamReader(is));
                } else {
                    reader = new BufferedReader(new InputStreamReader(is, encoding));
                }
                String line = null;
                // Every line, the last one included, gets a "\n" appended and its original
                // terminator is dropped. A file of "a\r\nb" therefore becomes "a\nb\n" before
                // encoding.
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
            } finally {
                // The stream is closed in finally so it is released even when reading fails
                // partway.
                is.close();
            }
            stringInFile = builder.toString();
        } catch (IOException ex) {
            throw new TokenImportFailureException();
        }
        byte[] fileByte;
        try {
            // If the string cannot be encoded with the named encoding, the platform default is
            // used instead of failing.
            fileByte = stringInFile.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            fileByte = stringInFile.getBytes();
        }
        return fileByte;
    }

    /**
     * A serial is valid when the store has an entry with that name and the entry's type is 1.
     * Entries of other types with the same name count as not found.
     */
    public final boolean isTokenValid(String serial) {
        EncodedParams token = tokenStorage.authMethodStore.getByName(serial);
        return token != null && token.type == 1;
    }

    /**
     * Case-insensitive scheme test that accepts only http and https. It uses the default locale
     * for lower-casing.
     */
    public final boolean isHttpUrl(String url) {
        String lowerCaseUrl = url.toLowerCase();
        return lowerCaseUrl.startsWith("http://")
            || lowerCaseUrl.startsWith("https://");
    }

    /**
     * Locks this object and then the password manager, and clears the secrets held by the
     * manager's crypto provider. Later operations that need the password key depend on what that
     * provider does once its secrets are cleared.
     */
    public synchronized void clearPasswordKey()  {
        logVerbose(AndroidSecurIDLib.class.getName(), "clearPasswordKey");
        PasswordKeyManager manager = passwordKeyManager;
        synchronized (manager) {
            logVerbose(PasswordKeyManager.TAG, "clearPasswordKey", "start");
            manager.keyStore.clearSecrets();
        }
    }

    /**
     * Rejects a serial that is null, empty or longer than 12 characters before checking existence.
     * A well-formed but unknown serial gives TokenNotFoundException.
     */
    public synchronized void deleteToken(String tokenSerial)
            throws DatabaseException, InvalidParameterException,
            TokenNotFoundException {
        logVerbose(AndroidSecurIDLib.class.getName(), "deleteToken", "start");
        if (tokenSerial == null || tokenSerial.length() <= 0
                || tokenSerial.length() > 12) {
            logWarn(AndroidSecurIDLib.class.getName(), "deleteToken",
                    "token serial number is null");
            throw new InvalidParameterException();
        }
        if (!isTokenValid(tokenSerial)) {
            logWarn(AndroidSecurIDLib.class.getName(), "deleteToken",
                "not valid token serial number");
            throw new TokenNotFoundException();
        }
        TransactionSigner signer = tokenManager;
        String signerTag = TransactionSigner.logTag;
        logVerbose(signerTag, "deleteToken", "start");
        // The signer checks its database and the serial string before the record is deleted
        // through its storage.
        signer.checkDatabase();
        signer.checkStringParameter(tokenSerial);
        logVerbose(signerTag, "deleteToken", "end");
        signer.tokenStorage.deleteToken(tokenSerial);
    }

    /**
     * Marks a token disabled and saves it. computeOtp later refuses such a token with
     * DisabledTokenException.
     */
    public synchronized void disableToken(String tokenSerial)
            throws CryptoInitializationException, DatabaseException,
            com.rsa.securidlib.exceptions.DecryptFailException,
            com.rsa.securidlib.exceptions.EncryptFailException,
            InvalidParameterException, TokenNotFoundException {
        logVerbose(AndroidSecurIDLib.class.getName(), "disableToken", "start");
        // Existence is checked before the length rules here, the reverse of deleteToken, so the
        // exception type can differ between the two methods for the same bad input.
        if (!isTokenValid(tokenSerial)) {
            throw new TokenNotFoundException();
        }
        if (tokenSerial == null || tokenSerial.length() == 0
                || tokenSerial.length() > 12) {
            logVerbose(AndroidSecurIDLib.class.getName(), "disableToken",
                    "token serial number is null");
            throw new InvalidParameterException();
        }
        TransactionSigner signer = tokenManager;
        String signerTag = TransactionSigner.logTag;
        logVerbose(signerTag, "disableToken", "start");
        signer.checkStringParameter(tokenSerial);
        signer.checkDatabase();
        logVerbose(signerTag, "disableToken", "get token");
        Token token = signer.getToken(tokenSerial);
        if (token == null) {
            logWarn(signerTag, "disableToken", "token not found");
            throw new TokenNotFoundException();
        }
        // Disabled is stored as 1. computeOtp treats any value above 0 as disabled.
        token.metadata.setDisabled(1);
        signer.tokenStorage.saveToken(tokenSerial, token);
    }

    /**
     * Signs transaction data with the token's key after unlocking it with the PIN. The caller's
     * PIN array is destroyed once copied.
     */
    public synchronized TransactionSignature generateSignature(
            String tokenSerial, byte[] pin, byte[] data)
            throws CryptoInitializationException, DatabaseException,
            com.rsa.securidlib.exceptions.DecryptFailException,
            com.rsa.securidlib.exceptions.EncryptFailException,
            InvalidParameterException, InvalidPinException, InvalidPinLengthException,
            InvalidTokenOperationException, InvalidTxDataLengthException,
            MaxSignaturesExceededException, TokenNotFoundException {
        if (tokenSerial == null) {
            throw new InvalidParameterException();
        }
        if (!isTokenValid(tokenSerial)) {
            throw new TokenNotFoundException();
        }
        SecureKeyHolder secureBytes = null;
        try {
            // The PIN is copied into a SecureKeyHolder before the original array is zeroed. The
            // holder is wiped in finally on both success and failure.
            secureBytes = new SecureKeyHolder(pin);
            SecureKeyHolder.destroyBytes(pin);
            return tokenManager.generateSignature(tokenSerial, secureBytes,
                data);
        } catch (TransactionSigningException ex) {
            throw new InvalidTokenOperationException();
        } catch (TokenNotFoundException ex) {
            // TokenNotFoundException is rethrown as a new instance, so the original stack trace is
            // not passed on.
            throw new TokenNotFoundException();
        } finally {
            if (secureBytes != null) {
                secureBytes.wipe();
            }
        }
    }

    /**
     * Signs a TDP request. The token serial comes from the parsed request, not from a parameter.
     */
    public synchronized TransactionSignature generateSignatureForTdp(byte[] pin, byte[] data)
            throws SecurIDLibException {
        // The holder is created before the try block, so the finally wipe always has an object to
        // act on, even if parsing fails.
        SecureKeyHolder secureBytes = new SecureKeyHolder(pin);
        SecureKeyHolder.destroyBytes(pin);
        try {
            TdpParser request = new TdpParser(data);
            // MAC validation is turned off before process(), so the request is parsed without
            // checking its MAC.
            request.validateMac = false;
            request.process();
            return tokenManager
                .generateSignatureForTdp(request.serialNumber,
                    secureBytes, data, request);
        } catch (TransactionSigningException ex) {
            throw new InvalidTokenOperationException();
        } catch (InvalidPinException ex) {
            throw new InvalidPinException();
        } catch (InvalidPinLengthException ex) {
            throw new InvalidPinLengthException();
        } catch (InvalidParameterException ex) {
            throw new InvalidParameterException();
        } catch (TokenNotFoundException ex) {
            throw new TokenNotFoundException();
        } catch (Exception e) {
            throw new SecurIDLibException();
        } finally {
            secureBytes.wipe();
        }
    }

    /**
     * Parses a TDP blob the same way as generateSignatureForTdp, with MAC checks off, and returns
     * the data fields the signer extracts for the serial named inside it.
     */
    public HashMap<String, byte[]> getDataFromTdp(byte[] tdp)
            throws SecurIDLibException {
        if (tdp == null) {
            throw new InvalidParameterException();
        }
        try {
            TdpParser request = new TdpParser(tdp);
            request.validateMac = false;
            request.process();
            String serialNumber = request.serialNumber;
            return tokenManager.getDataFromTdp(serialNumber, tdp, request);
        } catch (TransactionSigningException ex) {
            throw new InvalidTokenOperationException();
        } catch (TokenNotFoundException ex) {
            throw new TokenNotFoundException();
        } catch (Exception e) {
            throw new SecurIDLibException();
        }
    }

    public String getDeviceId() {
        return deviceGenerator.getDeviceId();
    }

    /**
     * Builds the version string from the three constants, for example "4.0.0".
     */
    public String getLibraryInfo() {
        return MAJOR_VERSION + "." + MINOR_VERSION + "." + PATCH_VERSION;
    }

    /**
     * Returns the code for the next interval: computeOtp runs with increment set to true.
     */
    public synchronized Otp getNextOtp(String tokenSerial,
            byte[] pin) throws CryptoException, CryptoInitializationException,
            DatabaseException, com.rsa.securidlib.exceptions.DecryptFailException,
            DisabledTokenException, com.rsa.securidlib.exceptions.EncryptFailException,
            ExpiredTokenException, InvalidParameterException, InvalidPinException,
            InvalidPinLengthException, TokenNotFoundException {
        return computeOtp(tokenSerial, pin, true);
    }

    /**
     * Returns the code for the current interval: computeOtp runs with increment set to false.
     */
    public synchronized Otp getOtp(String tokenSerial,
            byte[] pin) throws CryptoException, CryptoInitializationException,
            DatabaseException, com.rsa.securidlib.exceptions.DecryptFailException,
            DisabledTokenException, com.rsa.securidlib.exceptions.EncryptFailException,
            ExpiredTokenException, InvalidParameterException, InvalidPinException,
            InvalidPinLengthException, TokenNotFoundException {
        return computeOtp(tokenSerial, pin, false);
    }

    /**
     * Computes a tokencode or passcode for a token. It validates the serial, PIN, disabled state
     * and expiry, then branches on the algorithm. Algorithm 4 uses TokenSigner2 and a 4-slot
     * counter. Other algorithms use OtpGenerator, then merge the PIN by pin type. The returned Otp
     * also carries the seconds left in the current interval.
     */
    public final Otp computeOtp(String tokenSerial,
            byte[] pin, boolean increment) throws CryptoException,
            CryptoInitializationException, DatabaseException,
            com.rsa.securidlib.exceptions.DecryptFailException, DisabledTokenException,
            com.rsa.securidlib.exceptions.EncryptFailException, ExpiredTokenException,
            InvalidParameterException, InvalidPinException, InvalidPinLengthException,
            TokenNotFoundException {
        logVerbose(AndroidSecurIDLib.class.getName(), "getOtp", "start");
        // The serial must be 1 to 12 characters and the PIN array non-null. An empty PIN array
        // passes this check and the later length rules.
        if (tokenSerial == null || pin == null || tokenSerial.length() == 0
                || tokenSerial.length() > 12) {
            logWarn(AndroidSecurIDLib.class.getName(), "getOtp",
                    "token serial number is null");
            throw new InvalidParameterException();
        }
        if (!isTokenValid(tokenSerial)) {
            logWarn(AndroidSecurIDLib.class.getName(), "getOtp",
                "not valid token serial number");
            throw new TokenNotFoundException();
        }
        
        SecurIdHelper.getInstance();
        SecurIdHelper.getInstance();
        // From here on the PIN exists only inside the holder. The caller's array is zeroed at
        // once.
        SecureKeyHolder secureBytes = new SecureKeyHolder(pin);
        SecureKeyHolder.destroyBytes(pin);

        TransactionSigner signer = tokenManager;
        String signerTag = TransactionSigner.logTag;
        logVerbose(signerTag, "getTokenMetadata", "start");
        signer.checkStringParameter(tokenSerial);
        signer.checkDatabase();
        TokenMetadata tokenMeta = signer.getToken(tokenSerial).metadata;
        if (tokenMeta != null) {
            if (tokenMeta.getDisabled() > 0) {
                throw new DisabledTokenException();
            }
            logVerbose(AndroidSecurIDLib.class.getName(), "getOtp",
                "token metadata found");
            // With increment, expiry is checked one interval ahead. For example, with a 60-second
            // interval the token must still be valid 60,000 ms from now, so a next code is not
            // issued past expiry.
            long intervalInMs = increment ? 
                tokenMeta.getInterval() * 1000L : 0L;
            long currentTimeMs = System.currentTimeMillis() + intervalInMs;
            logVerbose(AndroidSecurIDLib.class.getName(), "getOtp",
                "currentTimeMs =" + currentTimeMs);
            if (tokenMeta.isTokenExpired(currentTimeMs)) {
                logWarn(AndroidSecurIDLib.class.getName(), "getOtp",
                    "token is expired");
                throw new ExpiredTokenException();
            }
        }

        // A single timestamp taken here drives both secondsRemaining and the code computation, so
        // the two stay consistent within one call.
        long now = System.currentTimeMillis();
        logVerbose(signerTag, "getOtp", "start");
        if (now < 0L) {
            logVerbose(signerTag, "getOtp", "data is null");
            throw new InvalidParameterException();
        }
        byte[] pinBytes = secureBytes.getDecryptedKey();
        Token token = signer.getToken(tokenSerial);
        if (token == null) {
            logWarn(signerTag, "getOtp", "token not found");
            throw new TokenNotFoundException();
        }
        logVerbose(signerTag, "getOtp", "token is found");
        TokenMetadata metadata = token.metadata;
        boolean nullPin = pinBytes == null;
        // PIN length rules: a non-empty PIN shorter than 4 bytes is rejected; for algorithm 4 at
        // most 64 bytes are allowed; for algorithm 1 at most 8. A 3-byte PIN fails, a 0-byte PIN
        // passes.
        boolean shortPin = !nullPin && pinBytes.length > 0 && pinBytes.length < 4;
        boolean longSidcPin = !nullPin && metadata.getAlgorithm() == 4 && pinBytes.length > 64;
        boolean longSidaPin = !nullPin && metadata.getAlgorithm() == 1 && pinBytes.length > 8;
        logVerbose(signerTag, "getOtp", "params nullPin" + nullPin + " ; " + shortPin
                + " ; " + longSidcPin + " ; " + longSidaPin);
        if (shortPin || longSidcPin || longSidaPin) {
            logWarn(signerTag, "getOtp", "invalid pin length");
            throw new InvalidPinLengthException();
        }
        int pinType = metadata.getType();
        logVerbose(signerTag, "getOtp", "pin type " + pinType);
        // Pin type 33 (PINSTYLE_PINPAD in the logs) needs an alphanumeric PIN for algorithm 4 and
        // a numeric PIN for algorithm 1. Pin type 31 (PINSTYLE_FOB) needs an alphanumeric PIN. The
        // decrypted PIN copy is destroyed before each rejection.
        if (pinType == 33) {
            if (metadata.getAlgorithm() == 4) {
                if (!signer.isAlphanumeric(pinBytes)) {
                    logWarn(signerTag, "getOtp", "invalid pin data for ALG_SIDC");
                    SecureKeyHolder.destroyBytes(pinBytes);
                    throw new InvalidPinException();
                }
            } else if (metadata.getAlgorithm() == 1 && !signer.isNumeric(pinBytes)) {
                logWarn(signerTag, "getOtp", "invalid pin data for ALG_SIDA_TIME");
                SecureKeyHolder.destroyBytes(pinBytes);
                throw new InvalidPinException();
            }
        } else if (pinType == 31 && !signer.isAlphanumeric(pinBytes)) {
            logWarn(signerTag, "getOtp", "invalid pin data for PINSTYLE_FOB");
            SecureKeyHolder.destroyBytes(pinBytes);
            throw new InvalidPinException();
        }

        // The interval, in seconds, drives both the countdown and the code. Worked example: at 125
        // seconds into the UTC day with a 60-second interval, 125 % 60 = 5, so 55 seconds remain.
        // Exactly on a boundary the result is the full 60, never 0.
        int interval = metadata.getInterval();
        logVerbose(signerTag, "getSecondsRemaining", "start");
        // A non-positive interval is rejected before it can be used as a divisor in the countdown
        // below.
        if (interval <= 0) {
            logWarn(signerTag, "getSecondsRemaining", "invalid data");
            throw new InvalidParameterException();
        }
        // seconds left in the current interval, counted from the start of the day
        int secondsRemaining = interval - (int) (now % 86400000L / 1000L) % interval;
        logVerbose(signerTag, "getOtp", "secondsRemaining " + secondsRemaining);
        logVerbose(signerTag, "getOtp", "offset " + (increment ? 1 : 0));
        SecureKeyHolder seed = token.owner;
        Otp otp;
        // Algorithm 4 branch: the time is moved forward by one interval for the next code. The
        // slot is the interval count modulo 4; for example, time 120,000 ms with a 60-second
        // interval gives 120 / 60 = 2, so slot 2.
        if (4 == metadata.getAlgorithm()) {
            logVerbose(signerTag, "getOtp", "calculate for ALG_SIDC");
            long time = (long) (increment ? 1 : 0) * metadata.getInterval() * 1000L + now;
            TokenSigner2 tokenSigner = new TokenSigner2(token);
            int slot = (int) (time / 1000L / metadata.getInterval() % 4L);
            String shortCode;
            String label;
            // For pin type 31 the code is computed with an empty PIN and the PIN text is prefixed
            // to it. For other pin types the PIN goes into the computation itself.
            if (31 == pinType) {
                String code = signer.computeShortOtp(tokenSigner, time, slot, new byte[0]);
                shortCode = new String(pinBytes) + code;
                label = "shortCode 1 = ";
            } else {
                shortCode = signer.computeShortOtp(tokenSigner, time, slot, pinBytes);
                label = "shortCode 2 = ";
            }
            logVerboseWithDetails(signerTag, "getOtp", label, shortCode);
            otp = new Otp(shortCode, secondsRemaining);
        } else {
            logVerbose(signerTag, "getOtp", "get passcode");
            logVerbose(signerTag, "getPasscode", "start");
            // A missing seed is rejected only on this branch, before OtpGenerator needs it.
            if (seed == null) {
                logWarn(signerTag, "getPasscode", "data is null");
                throw new InvalidParameterException();
            }
            OtpGenerator generator = new OtpGenerator();
            int length = metadata.getLength();
            int[] digits = new int[length];
            generator.setLength(length);
            byte[] fullPin = secureBytes.getDecryptedKey();
            byte[] pinDigits;
            // For pin type 33, a PIN longer than the code keeps only its last digits. For example,
            // length 6 and PIN "12345678" leave "345678", so the later right-aligned addition
            // never runs past the start of the digit array.
            if (fullPin.length > length && metadata.getType() == 33) {
                logVerbose(signerTag, "getPasscode", "copy only the last digits");
                pinDigits = new byte[length];
                System.arraycopy(fullPin, fullPin.length - length, pinDigits, 0, length);
            } else {
                logVerbose(signerTag, "getPasscode", "copy the whole pin");
                pinDigits = new byte[fullPin.length];
                System.arraycopy(fullPin, 0, pinDigits, 0, fullPin.length);
            }
            SecureKeyHolder.destroyBytes(fullPin);
            generator.setInterval(metadata.getInterval());
            // The trimmed PIN digits go into a SecretHolder created from the signer's crypto
            // context. Internal encrypt and decrypt failures are rethrown as the public exception
            // types of the same name.
            SecretHolder secrets = new SecretHolder(signer.context);
            try {
                secrets.setSecret(pinDigits);
            } catch (DecryptFailException e) {
                throw new com.rsa.securidlib.exceptions.DecryptFailException(e.getMessage());
            } catch (EncryptFailException e) {
                throw new com.rsa.securidlib.exceptions.EncryptFailException(e.getMessage());
            }
            generator.setSecret(secrets);
            generator.setCounter(0);
            // The signer's shared clock is set to the same now, then aligned to the interval,
            // before being handed to the generator as the code time.
            IsoTime clock = signer.signatureState;
            clock.timeMillis = now;
            clock.computeFields();
            clock.computeFields();
            signer.signatureState.alignToInterval(metadata.getInterval());
            generator.setTime(signer.signatureState);
            generator.setAlgorithm(1);
            generator.initialized = true;
            generator.setSerialNumber(metadata.getSerialNumber());
            // The seed is decrypted only for the moment it takes to load it into the generator,
            // and the plain copy is destroyed right after.
            byte[] seedBytes = seed.getDecryptedKey();
            logVerbose(signerTag, "getPasscode", "seedData is not null = " + (seedBytes != null));
            generator.setSeed(seedBytes);
            SecureKeyHolder.destroyBytes(seedBytes);
            // The offset passed in is 1 for the next code and 0 for the current one, matching the
            // expiry and countdown logic above.
            String prn = generator.computeCode(increment ? 1 : 0);
            logVerbose(signerTag, "getPasscode prn generated");
            byte[] prnBytes = prn.getBytes();
            // Each ASCII digit of the generated code is turned into its numeric value by
            // subtracting 48 ('0').
            for (int i = 0; i < prnBytes.length; i++) {
                digits[i] = prnBytes[i] - 48;
            }
            StringBuffer buffer = new StringBuffer();
            if (metadata.getType() == 33) {
                logVerbose(TransactionSigner.logTag, "getPasscode", "PINSTYLE_PINPAD");
                logVerbose(TransactionSigner.logTag, "addPin", "start=" + pinDigits.length);
                // adds the PIN digits to the tokencode digits from the right, modulo 10
                if (pinDigits.length > 0) {
                    // Worked example of the addition: tokencode 123456 with PIN 789. From the
                    // right, 6+9=15 gives 5, 5+8=13 gives 3, and 4+7=11 gives 1, so the result is
                    // 123135.
                    int digitIndex = length - 1;
                    for (int i = pinDigits.length - 1; i >= 0; i--) {
                        int pinDigit = (char) pinDigits[i] - 48;
                        digits[digitIndex] = (byte) ((digits[digitIndex] + pinDigit) % 10);
                        digitIndex--;
                    }
                }
            } else if (metadata.getType() == 31) {
                logVerbose(TransactionSigner.logTag, "getPasscode", "PINSTYLE_FOB");
                // the PIN is prefixed only if it holds a digit other than '0'
                boolean hasNonZeroDigit = false;
                for (int i = 0; i < pinDigits.length; i++) {
                    if (pinDigits[i] != 48) {
                        hasNonZeroDigit = true;
                        break;
                    }
                }
                if (hasNonZeroDigit) {
                    buffer.append(new String(pinDigits));
                }
            }
            SecureKeyHolder.destroyBytes(pinDigits);
            // The digits are appended after any fob PIN prefix. For pin types other than 31 and 33
            // the passcode is just the tokencode.
            for (int i = 0; i < length; i++) {
                buffer.append(digits[i]);
            }
            String passcode = buffer.toString();
            logVerboseWithDetails(TransactionSigner.logTag, "getPasscode", "passcode = ", passcode);
            logVerboseWithDetails(TransactionSigner.logTag, "getOtp", "getPasscode =", passcode);
            otp = new Otp(passcode, secondsRemaining);
        }
        // On the normal return path the seed holder, the decrypted PIN copy and the PIN holder are
        // all cleared before the Otp is handed back.
        seed.wipe();
        SecureKeyHolder.destroyBytes(pinBytes);
        logVerbose(TransactionSigner.logTag, "getOtp", "end");
        secureBytes.wipe();
        logVerbose(AndroidSecurIDLib.class.getName(), "getOtp", "end");
        return otp;
    }

    /**
     * Returns the last-signature timestamp from the signer, after the same null and existence
     * checks used by the other signature queries.
     */
    public synchronized long getTokenLastSignatureDate(
        String tokenSerial) throws SecurIDLibException {
        if (tokenSerial == null) {
            throw new InvalidParameterException();
        }
        if (!isTokenValid(tokenSerial)) {
            throw new TokenNotFoundException();
        }
        try {
            return tokenManager.getTokenLastSignatureDate(tokenSerial);
        } catch (TransactionSigningException ex) {
            throw new InvalidTokenOperationException();
        } catch (TokenNotFoundException ex) {
            throw new TokenNotFoundException();
        } catch (Exception e) {
            throw new SecurIDLibException();
        }
    }

    /**
     * Lists metadata for all stored tokens. The result is an enumeration over a new Vector, so
     * later changes to storage do not affect an enumeration already returned.
     */
    public synchronized Enumeration<TokenMetadata> getTokenList()
        throws CryptoInitializationException, DatabaseException,
               com.rsa.securidlib.exceptions.DecryptFailException,
               com.rsa.securidlib.exceptions.EncryptFailException,
               InvalidParameterException {
        logVerbose(AndroidSecurIDLib.class.getName(), "getTokenList", "start");
        TransactionSigner signer = tokenManager;
        logVerbose(TransactionSigner.logTag, "getAllTokenMetadata", "start");
        signer.checkDatabase();
        Enumeration<?> list = signer.tokenStorage.listTokens();
        Vector<TokenMetadata> metas = new Vector<TokenMetadata>();
        metas.clear();
        while (list.hasMoreElements()) {
            Object element = list.nextElement();
            // Any element that is not TokenMetadata aborts the whole listing with
            // DatabaseException, so no partial list is returned.
            if (!(element instanceof TokenMetadata)) {
                logWarn(AndroidSecurIDLib.class.getName(), "getTokenList",
                    "database exception");
                throw new DatabaseException();
            }
            logVerbose(AndroidSecurIDLib.class.getName(),
                    "getTokenList", "token metadata found");
            metas.add((TokenMetadata)element);
        }
        logVerbose(AndroidSecurIDLib.class.getName(), "getTokenList", "end");
        return metas.elements();
    }

    /**
     * Returns the maximum transaction count the signer reports for the token. Errors are mapped
     * the same way as in getTokenLastSignatureDate.
     */
    public synchronized int getTokenMaxTxCount(
        String tokenSerial) throws SecurIDLibException {
        if(tokenSerial == null) {
            throw new InvalidParameterException();
        }
        if(!isTokenValid(tokenSerial)) {
            throw new TokenNotFoundException();
        }
        try {
            return tokenManager.getTokenMaxTxCount(tokenSerial);
        } catch (TransactionSigningException ex) {
            throw new InvalidTokenOperationException();
        } catch (TokenNotFoundException ex) {
            throw new TokenNotFoundException();
        } catch(Exception e) {
            throw new SecurIDLibException();
        }
    }

    /**
     * Returns the number of signatures the signer reports for the token. Errors are mapped the
     * same way as in getTokenLastSignatureDate.
     */
    public synchronized int getTokenSignatureCount(
        String tokenSerial) throws SecurIDLibException {
        if(tokenSerial == null)  {
            throw new InvalidParameterException();
        }
        if(!isTokenValid(tokenSerial)) {
            throw new TokenNotFoundException();
        }
        try {
            return tokenManager.getTokenSignatureCount(tokenSerial);
        } catch (TransactionSigningException ex) {
            throw new InvalidTokenOperationException();
        } catch (TokenNotFoundException ex) {
            throw new TokenNotFoundException();
        } catch(Exception e) {
            throw new SecurIDLibException();
        }
    }

    /**
     * Imports a token from a CTF string, protected by the given key. It rejects null input and a
     * full store first, then builds the token, refuses a duplicate serial, and stores the token
     * under the password key store.
     */
    public synchronized String importTokenFromCtf(
            String ctfString, byte[] key)
            throws SecurIDLibException {
        logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromCtf", "start");
        if (ctfString == null || key == null) {
            logWarn(AndroidSecurIDLib.class.getName(), "importTokenFromCtf", "ctf is null");
            throw new InvalidParameterException();
        }
        if (isDatabaseFull()) {
            logWarn(AndroidSecurIDLib.class.getName(), "importTokenFromCtf", "database is full");
            throw new DatabaseFullException();
        }
        TokenMetadataHolder token;
        try {
            // The key goes into both a SecretHolder given to the builder and the crypto provider's
            // import key, so both must be set before build.
            SecretHolder secrets = new SecretHolder(keyStore);
            secrets.setSecret(key);

            keyStore.setImportKey(key);
            // CtfTokenFactory chooses a builder from the CTF string, then that builder parses the
            // same string.
            token = CtfTokenFactory.createTokenBuilder(ctfString, deviceGenerator, keyStore, tokenBuilder)
                    .build(ctfString, secrets);
            if (tokenManager.isDuplicateToken(token.metadata.serialNumber)) {
                logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromCtf", "token is duplicated");
                throw new DuplicateTokenException();
            }
            tokenManager.importToken(token, passwordKeyStore, tokenStorage);
            String strToken = token.metadata.serialNumber;
            logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromCtf", "serialNumber " + strToken);
            return strToken;
        } catch(MfaException ex) {
            logErrorWithCause(AndroidSecurIDLib.class.getName(),
                    MfaException.class.getSimpleName(), ex);
            // Internal MfaExceptions are converted into the matching public exception by the
            // helper.
            throw toSecurIdException(ex);
        }
    }

    /**
     * Provisions a token through a CTKIP exchange with the server at url, using the activation
     * code. A serial that already exists is updated in place rather than rejected.
     */
    public synchronized String importTokenFromCtkip(String url, String code, boolean sslCheckDisabled)
            throws SecurIDLibException {
        logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromCtkip", "start");
        if (url == null || code == null) {
            logWarn(AndroidSecurIDLib.class.getName(), "importTokenFromCtkip", "data is null");
            throw new InvalidParameterException();
        }

        // Limits: the URL must be 1 to 1024 characters and the activation code 1 to 40 characters.
        // Each violation has its own exception type, checked before the http(s) scheme test and
        // the full-store check.
        if (url.length() == 0 || url.length() > 1024) {
            logWarn(AndroidSecurIDLib.class.getName(), "importTokenFromCtkip", "invalid url length");
            throw new CtkipInvalidUrlLengthException();
        }
        if (code.length() == 0 || code.length() > 40) {
            logWarn(AndroidSecurIDLib.class.getName(), "importTokenFromCtkip", "activation code length is 0");
            throw new CtkipInvalidActivationCodeLengthException();
        }

        if(!isHttpUrl(url)) {
            logWarn(AndroidSecurIDLib.class.getName(), "importTokenFromCtkip", "url is not valid");
            throw new CtkipInvalidUrlException();
        }
        if(isDatabaseFull()) {
            logWarn(AndroidSecurIDLib.class.getName(), "importTokenFromCtkip", "database is full");
            throw new DatabaseFullException();
        }

        TokenMetadataHolder token;
        try {
            XmlParser xmlParser = new XmlParser();
            RsaBlockEncryptor encryptor = new RsaBlockEncryptor();
            SecureVolleyClient deviceStore;
            // The HTTP client is a lazily created singleton, guarded by a lock on its class so
            // concurrent instances create only one.
            synchronized (SecureVolleyClient.class) {
                if (SecureVolleyClient.instance == null) {
                    SecureVolleyClient.instance = new SecureVolleyClient(context);
                }
                deviceStore = SecureVolleyClient.instance;
            }
            TokenBuilder5 builder = new TokenBuilder5(encryptor, xmlParser,
                    deviceStore, keyStore, deviceGenerator, tokenBuilder, sslCheckDisabled);
            token = builder.buildToken(url, code);

            // Unlike the CTF, data and file imports, a duplicate serial here goes through
            // CtkipAuthenticatorCreator.updateExistingToken instead of raising
            // DuplicateTokenException.
            if (tokenManager.isDuplicateToken(token.metadata.serialNumber)) {
                logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromCtkip", "replace token");
                logVerbose(TransactionSigner.logTag, "importToken", "start");
                CryptoProvider crypto = tokenManager.context;
                new CtkipAuthenticatorCreator(crypto, passwordKeyStore, tokenStorage, null)
                        .updateExistingToken(token, null);
            } else {
                logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromCtkip", "import token");
                tokenManager.importToken(token, passwordKeyStore, tokenStorage);
            }

            String strToken = token.metadata.serialNumber;
            logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromCtkip", "serialNumber " + strToken);
            return strToken;
        } catch (MfaException ex) {
            logErrorWithCause(AndroidSecurIDLib.class.getName(),
                    MfaException.class.getSimpleName(), ex);
            throw toSecurIdException(ex);
        }
    }

    /**
     * Imports a token from in-memory token-file data. The key may be at most 24 bytes and the data
     * must not be empty. The caller's data array is destroyed in finally whether the import
     * succeeds or fails.
     */
    public synchronized String importTokenFromData(byte[] data, byte[] key)
        throws SecurIDLibException {
        logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromData", "start");
        if (data == null || key == null || key.length > 24
            || data.length == 0) {
            throw new InvalidParameterException();
        }
        SecretHolder secrets;
        DefaultCompletionListener listener;
        try {
            secrets = new SecretHolder(keyStore);
            secrets.setSecret(key);

            keyStore.setImportKey(key);
            // The full-store check comes after the secrets are loaded, so the secrets are cleared
            // explicitly before DatabaseFullException is thrown.
            if (isDatabaseFull()) {
                secrets.clearSecrets();
                logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromData", "database is full");
                throw new DatabaseFullException();
            }

            listener = new DefaultCompletionListener();
        } catch (MfaException ex) {
            throw toSecurIdException(ex);
        }
        TokenBuilder tokenBuilder;
        try {
            TokenMetadataHolder token = null;
            try {
                try {
                    logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromData", "start importing");
                    XmlParser xmlParser = new XmlParser("UTF-8");
                    tokenBuilder = new TokenBuilder(xmlParser, listener, keyStore, this.tokenBuilder);
                    token = tokenBuilder.buildToken(data, secrets);
                    logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromData", "imported successfully");
                } catch (DecryptFailException ex) {
                    logErrorWithCause(AndroidSecurIDLib.class.getName(), "onDecryptFailException", ex);
                    XmlParser xmlParser = new XmlParser("ISO-8859-1");
                    tokenBuilder = new TokenBuilder(xmlParser, listener, keyStore, this.tokenBuilder);
                    token = tokenBuilder.buildToken(data, secrets);
                    logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromData", "onDecryptFailException tokenBuild");
                }
                if (tokenManager.isDuplicateToken(token.metadata.serialNumber)) {
                    logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromData", "duplicated token");
                    throw new DuplicateTokenException();
                }
                tokenManager.importToken(token, passwordKeyStore, tokenStorage);
                logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromData", "end");
            } finally {
                // Secrets are cleared on every path out of the build, duplicate rejection
                // included.
                secrets.clearSecrets();
                SecureKeyHolder.destroyBytes(data);
            }
            return token.metadata.serialNumber;
        } catch (MfaException ex) {
            throw toSecurIdException(ex);
        }
    }

    /**
     * Imports a token from a file whose name ends in .sdtid or .rsats, compared
     * case-insensitively. The key must be at most 24 bytes, and the file bytes read are destroyed
     * after use.
     */
    public synchronized String importTokenFromFile(
        String filePath, byte[] key)
            throws SecurIDLibException {
        logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromFile", "start");
        if (filePath == null || key == null || key.length > 24
            || filePath.length() <= 0
            || filePath.length() > SECURIDLIB_MAX_FILEPATH_LEN) {
            logWarn(AndroidSecurIDLib.class.getName(), "importTokenFromFile",
                "data is null");
            throw new InvalidParameterException();
        }
        if(isDatabaseFull()) {
            logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromFile",
                "database is full");
            throw new DatabaseFullException();
        }
        // Length limits apply to the untrimmed path. The trimmed path must still be non-empty, so
        // a path of spaces only is rejected here.
        filePath = filePath.trim();
        byte[] fileData = null;
        if (filePath.length() == 0) {
            logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromFile",
                "file path length is 0");
            throw new InvalidParameterException();
        }
        // Extensions are lower-cased with Locale.ROOT so the check does not depend on the device
        // locale. Any other extension gives TokenImportFailureException.
        if (!filePath.toLowerCase(Locale.ROOT).endsWith(".sdtid")
            && !filePath.toLowerCase(Locale.ROOT).endsWith(".rsats")) {
            logWarn(AndroidSecurIDLib.class.getName(), "importTokenFromFile",
                "token format exception");
            throw new TokenImportFailureException();
        }
        SecretHolder secrets;
        DefaultCompletionListener listener;
        try {
            secrets = new SecretHolder(keyStore);
            secrets.setSecret(key);

            keyStore.setImportKey(key);
            listener = new DefaultCompletionListener();
        } catch (MfaException ex) {
            logErrorWithCause(AndroidSecurIDLib.class.getName(),
                MfaException.class.getSimpleName(), ex);
            throw toSecurIdException(ex);
        }
        TokenBuilder tokenBuilder;
        
        try {
            TokenMetadataHolder token = null;
            try {
                try {
                    logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromFile",
                        "start importing");
                    // The file is read as UTF-8 first. On DecryptFailException it is read again as
                    // ISO-8859-1 and parsed with a matching parser, mirroring importTokenFromData.
                    fileData = readFileBytes(filePath, "UTF-8");
                    XmlParser xmlParser = new XmlParser("UTF-8");
                    tokenBuilder = new TokenBuilder(xmlParser, listener, keyStore, this.tokenBuilder);
                    token = tokenBuilder.buildToken(fileData, secrets);

                    logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromFile",
                        "end importing");
                } catch (DecryptFailException ex) {
                    logErrorWithCause(AndroidSecurIDLib.class.getName(), "onDecryptFaileException", ex);
                    fileData = readFileBytes(filePath, "ISO-8859-1");
                    XmlParser xmlParser = new XmlParser("ISO-8859-1");
                    tokenBuilder = new TokenBuilder(xmlParser, listener, keyStore, this.tokenBuilder);
                    token = tokenBuilder.buildToken(fileData, secrets);

                    logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromFile",
                        "onDecryptFaileException end");
                }
                if(tokenManager.isDuplicateToken(token.metadata.serialNumber)) {
                    logWarn(AndroidSecurIDLib.class.getName(), "importTokenFromFile",
                        "duplicated token");
                    throw new DuplicateTokenException();
                }
                tokenManager.importToken(token, passwordKeyStore, tokenStorage);
                logVerbose(AndroidSecurIDLib.class.getName(), "importTokenFromFile", "end");
            } finally {
                secrets.clearSecrets();
                // fileData stays null if reading failed before any bytes were produced, so
                // destruction is skipped in that case.
                if(fileData != null) {
                    SecureKeyHolder.destroyBytes(fileData);
                }
            }
            return token.metadata.serialNumber;
        } catch (MfaException ex) {
            logErrorWithCause(AndroidSecurIDLib.class.getName(),
                MfaException.class.getSimpleName(), ex);
            throw toSecurIdException(ex);
        }
    }

    /**
     * Checks a CTF string without importing it: it must parse as a URI, pass the CTF request-URI
     * check, and have a valid CTF query. Null is treated as an empty string, and false is returned
     * on the first failed check.
     */
    public boolean isValidCtfFormat(String ctfString) {
        logVerbose(AndroidSecurIDLib.class.getName(), "isValidCtfFormat", "start");
        if(ctfString == null) {
            ctfString = "";
        }
        URI requestUri;
        String message = "not valid url";
        try {
            requestUri = new URI(ctfString);
        } catch (URISyntaxException e) {
            logVerbose(AndroidSecurIDLib.class.getName(), "isValidCtfFormat", message);
            return false;
        }
        if(!CtfUriValidator.isCtfRequestUri(requestUri)) {
            message = "not valid ctf url";
            logVerbose(AndroidSecurIDLib.class.getName(), "isValidCtfFormat", message);
            return false;
        }
        if(!CtfUriValidator.isValidCtfQuery(requestUri.getQuery())) {
            message = "not valid ctf url query";
            logVerbose(AndroidSecurIDLib.class.getName(), "isValidCtfFormat", message);
            return false;
        }
        return true;
    }

    /**
     * Same three-step check as isValidCtfFormat, using the CTKIP URI and query rules.
     */
    public boolean isValidCtkipFormat(String url) {
        logVerbose(AndroidSecurIDLib.class.getName(),
            "isValidCtkipFormat", "start");
        if(url == null) {
            url = "";
        }
        URI requestUri;
        String message = "not valid url";
        try {
            requestUri = new URI(url);
        } catch (URISyntaxException e) {
            logVerbose(AndroidSecurIDLib.class.getName(), "isValidCtkipFormat", message);
            return false;
        }
        if (!CtfUriValidator.isCtkipRequestUri(requestUri)) {
            message = "not valid ctkip url";
            logVerbose(AndroidSecurIDLib.class.getName(), "isValidCtkipFormat", message);
            return false;
        }
        if(!CtfUriValidator.isValidCtkipQuery(requestUri.getQuery())) {
            message = "not valid ctkip query";
            logVerbose(AndroidSecurIDLib.class.getName(), "isValidCtkipFormat", message);
            return false;
        }
        return true;
    }

    /**
     * Renames a token. The nickname is trimmed and must then be 1 to 32 characters. Expired tokens
     * are refused with ExpiredTokenException.
     */
    public synchronized void setTokenNickname(
        String tokenSerial, String nickname)
            throws CryptoInitializationException, DatabaseException,
            com.rsa.securidlib.exceptions.DecryptFailException,
            com.rsa.securidlib.exceptions.EncryptFailException,
            ExpiredTokenException, InvalidParameterException,
            TokenNotFoundException {
        logVerbose(AndroidSecurIDLib.class.getName(), "setTokenNickname", "start");
        // As in disableToken, existence is checked before the serial's length rules and the
        // nickname null check.
        if (!isTokenValid(tokenSerial)) {
            throw new TokenNotFoundException();
        }
        if (tokenSerial == null || tokenSerial.length() == 0
            || tokenSerial.length() > 12 || nickname == null) {
            logWarn(AndroidSecurIDLib.class.getName(), "setTokenNickname",
                "token serial number is null");
            throw new InvalidParameterException();
        }
        nickname = nickname.trim();
        if(nickname.length() == 0	|| nickname.length() > 32) {
            logWarn(AndroidSecurIDLib.class.getName(), "setTokenNickname",
                "not valid token serial number");
            throw new InvalidParameterException();
        }
        TransactionSigner signer = tokenManager;
        String signerTag = TransactionSigner.logTag;
        logVerbose(signerTag, "getTokenMetadata", "start");
        signer.checkStringParameter(tokenSerial);
        signer.checkDatabase();
        TokenMetadata tokenMeta = signer.getToken(tokenSerial).metadata;
        if(tokenMeta != null) {
            logVerbose(AndroidSecurIDLib.class.getName(), "setTokenNickname",
                "token metadata found");
            long currentTimeMs = System.currentTimeMillis();
            // Expiry is checked against the current time only, unlike computeOtp, which can look
            // one interval ahead.
            if (tokenMeta.isTokenExpired(currentTimeMs)) {
                logWarn(AndroidSecurIDLib.class.getName(),
                    "setTokenNickname", "token is expired");
                throw new ExpiredTokenException();
            }
        }
        TransactionSigner renamer = tokenManager;
        logVerbose(signerTag, "renameToken", "start");
        renamer.checkStringParameter(tokenSerial);
        renamer.checkDatabase();
        logVerbose(signerTag, "renameToken", "get token");
        Token token = renamer.getToken(tokenSerial);
        if (token == null) {
            logWarn(signerTag, "renameToken", "token not found");
            throw new TokenNotFoundException();
        }
        // The nickname is set on the loaded token and the whole token is saved back under the same
        // serial.
        token.metadata.setNickname(nickname);
        renamer.tokenStorage.saveToken(tokenSerial, token);
        logVerbose(AndroidSecurIDLib.class.getName(), "setTokenNickname","end");
    }

    /**
     * Scans the token list for the serial and reports transaction-signing support as algorithm 4.
     * It returns false if the serial passes isTokenValid but is missing from the list.
     */
    public synchronized boolean supportsTransactionSigning(
            String tokenSerial) throws CryptoInitializationException,
            DatabaseException, com.rsa.securidlib.exceptions.DecryptFailException,
            com.rsa.securidlib.exceptions.EncryptFailException,
            InvalidParameterException, TokenNotFoundException {
        if(tokenSerial == null) {
            throw new InvalidParameterException();
        }
        if(!isTokenValid(tokenSerial)) {
            throw new TokenNotFoundException();
        }
        Enumeration<TokenMetadata> tokens = this.getTokenList();
        while(tokens.hasMoreElements()) {
            TokenMetadata item = tokens.nextElement();
            if(!item.getSerialNumber().equals(tokenSerial)) {
                continue;
            }
            return item.getAlgorithm() == 4;
        }
        return false;
    }

    /**
     * Re-keys the password key store from the old password to the new one. Internal password,
     * encrypt and decrypt exceptions are mapped to their public counterparts.
     */
    public synchronized void updatePasswordKey(String oldValue, 
        String newValue) throws com.rsa.securidlib.exceptions.DecryptFailException, 
        com.rsa.securidlib.exceptions.EncryptFailException, InvalidPasswordException {
        logVerbose(AndroidSecurIDLib.class.getName(), "updatePasswordKey", "start");
        try {
            passwordKeyStore.updatePassword(oldValue, newValue);
        } catch (com.rsa.mfasecuridlib.exception.InvalidPasswordException ex) {
            logErrorWithCause(AndroidSecurIDLib.class.getName(), 
                InvalidPasswordException.class.getSimpleName(), ex);
            throw new InvalidPasswordException();
        } catch (EncryptFailException ex) {
            logErrorWithCause(AndroidSecurIDLib.class.getName(), 
                EncryptFailException.class.getSimpleName(), ex);
            throw new com.rsa.securidlib.exceptions.EncryptFailException(ex.getMessage());
        } catch (DecryptFailException ex) {
            logErrorWithCause(AndroidSecurIDLib.class.getName(), 
                DecryptFailException.class.getSimpleName(), ex);
            throw new com.rsa.securidlib.exceptions.DecryptFailException(ex.getMessage());
        }
    }

    /**
     * Byte-array form of updatePasswordKey: both values are Base64-encoded with getKey, matching
     * the byte[] constructor. An empty array is encoded as null, which is also how the constructor
     * without a key is represented.
     */
    public synchronized void updatePasswordKey(byte[] oldValue, 
        byte[] newValue) throws com.rsa.securidlib.exceptions.DecryptFailException, 
        com.rsa.securidlib.exceptions.EncryptFailException, InvalidPasswordException {
        logVerbose(AndroidSecurIDLib.class.getName(), 
            "updatePasswordKeyByte", "start");
        try {
            passwordKeyStore.updatePassword(getKey(oldValue), 
                getKey(newValue));
        } catch (com.rsa.mfasecuridlib.exception.InvalidPasswordException ex) {
            logErrorWithCause(AndroidSecurIDLib.class.getName(), 
                InvalidPasswordException.class.getSimpleName(), ex);
            throw new InvalidPasswordException();
        } catch (EncryptFailException ex) {
            logErrorWithCause(AndroidSecurIDLib.class.getName(), 
                EncryptFailException.class.getSimpleName(), ex);
            throw new com.rsa.securidlib.exceptions.EncryptFailException(ex.getMessage());
        } catch (DecryptFailException ex) {
            logErrorWithCause(AndroidSecurIDLib.class.getName(), 
                DecryptFailException.class.getSimpleName(), ex);
            throw new com.rsa.securidlib.exceptions.DecryptFailException(ex.getMessage());
        }
    }
}
