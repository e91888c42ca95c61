/*
 * Static helpers used across the library; the single object from getInstance holds no fields. Each
 * logging and analytics method copies the volatile logger or analytics field into a local once, so
 * the null check and the call always see the same sink. The TLS methods must be called in order:
 * registerTlsConfiguration builds a socket factory and stores it under an id, and
 * getTlsSocketFactory later returns it. The lookup fails with code 4010 for an id that was never
 * registered or whose registration threw.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.biometric.BiometricManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.rsa.mfasecuridlib.exception.MfaException;
import com.rsa.mfasecuridlib.utility.IAnalytics;
import com.rsa.mfasecuridlib.utility.ILogger;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Library-wide static helpers: logging to the host app's ILogger, analytics events to its
 * IAnalytics (both set through MfaSecurID.setLogger/setAnalytics), byte and string conversions,
 * the query fields of token import links, device information, the network retry policy, the
 * registered TLS configurations and the mapping of MFA exceptions to the library API ones.
 * Without a logger or analytics set, nothing is reported.
 */
public final class SecurIdHelper {

    /**
     * Set by the host app and read by any thread; volatile makes a newly set or cleared logger
     * visible to every thread without locking.
     */
    public static volatile ILogger logger;

    /**
     * Volatile for the same reason as logger: the host app can replace or clear it at any time.
     */
    public static volatile IAnalytics analytics;

    /**
     * Created when the class loads; it has no fields, so every caller of getInstance shares this
     * one empty object.
     */
    private static final SecurIdHelper instance = new SecurIdHelper();

    /** SSL socket factories by the id they were registered under. */
    private static final Map<String, SSLSocketFactory> tlsConfigurations = new HashMap<>();

    public static SecurIdHelper getInstance() {
        return instance;
    }

    // ----- logging -----

    private static String format(String tag, String method, String message) {
        // Produces "tag: method: message"; for example ("T", "run", "ok") gives "T: run: ok".
        return tag + ": " + method + ": " + message;
    }

    /**
     * Details (keys, decrypted values, whole requests) reach the logger only when it reports
     * SecurityLevel.LOW.
     */
    private static boolean showDetails(ILogger log) {
        // The level is asked for on every call, so a logger that changes its level takes effect on
        // the next log line.
        return log.getSecurityLevel() == ILogger.SecurityLevel.LOW;
    }

    public static void logVerbose(String tag, String message) {
        // Copied once so that another thread clearing the field between the check and the call
        // cannot cause a NullPointerException.
        ILogger log = logger;
        if (log != null) {
            log.logVerbose(tag + ": " + message);
        }
    }

    public static void logVerbose(String tag, String method, String message) {
        // The three-argument forms only prefix the method name, which gives the same layout as
        // format.
        logVerbose(tag, method + ": " + message);
    }

    public static void logVerboseWithDetails(String tag, String method, String message, String details) {
        ILogger log = logger;
        if (log != null) {
            // For example, message "key" with details "abc" logs "T: m: key abc" at LOW and only
            // "T: m: key" at any other level.
            log.logVerbose(format(tag, method, showDetails(log) ? message + " " + details : message));
        }
    }

    public static void logInfo(String tag, String message) {
        ILogger log = logger;
        if (log != null) {
            log.logInfo(tag + ": " + message);
        }
    }

    public static void logInfo(String tag, String method, String message) {
        logInfo(tag, method + ": " + message);
    }

    public static void logWarn(String tag, String message) {
        ILogger log = logger;
        if (log != null) {
            log.logWarn(tag + ": " + message);
        }
    }

    public static void logWarn(String tag, String method, String message) {
        logWarn(tag, method + ": " + message);
    }

    public static void logError(String tag, String message) {
        ILogger log = logger;
        if (log != null) {
            log.logError(tag + ": " + message);
        }
    }

    public static void logError(String tag, String method, String message) {
        logError(tag, method + ": " + message);
    }

    public static void logErrorWithCause(String tag, String method, Throwable cause) {
        // Passes a null message, so only the cause is written.
        logErrorWithCause(tag, method, null, cause);
    }

    public static void logErrorWithCause(String tag, String method, String message, Throwable cause) {
        ILogger log = logger;
        if (log != null) {
            // A null cause leaves the text as "tag: method: ". Otherwise the cause's class name
            // and message are appended, and a null getMessage is printed as "null" by string
            // concatenation.
            String text = format(tag, method, cause == null ? "" : cause.getClass().getName() + ": " + cause.getMessage());
            // The optional message goes in parentheses after the cause, for example "T: m:
            // java.io.IOException: eof (retry)".
            log.logError(message == null ? text : text + " (" + message + ")");
        }
    }

    // ----- analytics -----

    public static void logAnalyticsEvent(int eventId, int detail) {
        IAnalytics sink = analytics;
        if (sink != null) {
            // Each event gets a new Bundle that carries the detail under the
            // IAnalytics.EVENT_DETAILS_INFO key.
            Bundle extra = new Bundle();
            extra.putInt(IAnalytics.EVENT_DETAILS_INFO, detail);
            sink.logEvent(eventId, extra);
        }
    }

    public static void logEventWithoutDetails(int eventId) {
        IAnalytics sink = analytics;
        if (sink != null) {
            // An empty Bundle is passed rather than null, so the sink receives a Bundle with every
            // event.
            sink.logEvent(eventId, new Bundle());
        }
    }

    // ----- bytes and strings -----

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /** A string hash that agrees with equalsIgnoreCase: each char is folded as that method compares it. */
    public static int caseFoldedHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            // Folding to upper case and then to lower case makes strings that equalsIgnoreCase
            // treats as equal get equal hashes; for example "A" and "a" both add 'a' (97). As in
            // String.hashCode, the multiplication may overflow and wrap. A null string throws.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }

    public static String bytesToUtf8String(byte[] data) {
        // Null is returned for null input instead of throwing; UTF-8 is fixed so the result does
        // not depend on the platform's default charset.
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public static byte[] stringToUtf8Bytes(String value) {
        // Null is returned for null input, matching bytesToUtf8String.
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    /** 8 bytes, big-endian. */
    public static byte[] longToBytes(long value) {
        byte[] result = new byte[8];
        // Fills the array from the last byte backward, taking the low 8 bits of the value each
        // time; for example 258 gives 00 00 00 00 00 00 01 02, and -1 gives eight 0xFF bytes.
        for (int i = 7; i >= 0; i--) {
            result[i] = (byte) value;
            value >>>= 8;
        }
        return result;
    }

    /** A stored option flag: 1 on, 0 off. */
    public static String intToFlag(int value) {
        // Any int is written as its decimal text, so a value other than 0 or 1 is stored as it is.
        return String.valueOf(value);
    }

    /** The value of a stored option flag; one that is absent or not a number reads as 0 (off). */
    public static int parseBooleanFlag(String value) {
        try {
            // parseInt throws NumberFormatException for null as well as for text such as "yes",
            // and both are read as 0; a value such as "2" is returned as 2 and not clamped.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ----- token import links (the query part of com.rsa.securid://ctf?... and ...ctkip?...) -----

    /** The ctfData value as written in the query, still URL-encoded; null when absent. */
    public static String extractCtfData(String query) {
        // Splits only on '&' and decodes nothing, and the first ctfData wins; for example
        // "a=1&ctfData=AB%2B" returns "AB%2B". A null query throws NullPointerException.
        for (String param : query.split("&")) {
            if (param.startsWith("ctfData=")) {
                return param.substring("ctfData=".length());
            }
        }
        return null;
    }

    /** CT-KIP query field 0 scheme, 1 url, 2 activationCode, decoded; "" when absent. */
    public static String extractCtkipField(String query, int field) {
        // Any field number other than 0 or 1 selects activationCode.
        String name = field == 0 ? "scheme" : field == 1 ? "url" : "activationCode";
        // Spaces are turned into %20 first so that Uri can parse the query. The query is placed
        // behind a fixed ctkip link only so that Uri has a hierarchical form whose parameters it
        // can read, and getQueryParameter decodes the percent escapes.
        String value = Uri.parse("com.rsa.securid://ctkip?" + query.replace(" ", "%20")).getQueryParameter(name);
        return value == null ? "" : value;
    }

    /** The CT-KIP server URL: the url field, behind the scheme field when one is given. */
    public static String buildCtkipBaseUrl(String query) {
        String scheme = extractCtkipField(query, 0);
        String url = extractCtkipField(query, 1);
        return scheme.length() == 0 ? url : scheme + "://" + url;
    }

    // ----- device -----

    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName may be absent from the package info; null becomes "", the same result as
            // a failed lookup.
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is logged and reported as "" instead of being thrown, so callers
            // always get a string.
            logErrorWithCause(SecurIdHelper.class.getName(), "getAppVersion", e);
            return "";
        }
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static boolean hasBiometricHardware(Context context) {
        // Only the no-hardware result counts as false; hardware that is present but unavailable or
        // has no enrolled biometrics still gives true.
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
    }

    // ----- network -----

    /** One try of 30 s: callers wait 30 s for a reply. */
    public static RetryPolicy createRetryPolicy() {
        // With zero retries the first timeout ends the request, so the backoff multiplier never
        // takes effect.
        return new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    public static String[] getTlsProtocols(CertTrustMode mode) {
        // The mode argument does not change the list; every trust mode gets TLS 1.3 and TLS 1.2.
        return new String[]{"TLSv1.3", "TLSv1.2"};
    }

    /**
     * Registers the socket factory of one trust mode under id, on the platform SSLContext:
     * TRUST_ALL_CTKIP trusts every server, RIVERBED_STINGRAY_CAS only the given pinned
     * certificates, the other modes the platform CAs. (TlsConfig builds the same on the toolkit's
     * JSSE provider, which is not on the build yet.)
     */
    public static void registerTlsConfiguration(String id, CertTrustMode mode, X509Certificate[] trustedCerts,
            boolean hasSslContextInAndroidSDK) throws com.rsa.mfasecuridlib.exception.CryptoException {
        try {
            // When the trust managers stay null, SSLContext.init uses the platform default; that
            // is how modes other than the two below get the system CAs.
            TrustManager[] trustManagers = null;
            if (mode == CertTrustMode.TRUST_ALL_CTKIP) {
                // Both check methods return without throwing, so any certificate chain is
                // accepted, and no accepted issuers are reported.
                trustManagers = new TrustManager[]{new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }};
            } else if (mode == CertTrustMode.RIVERBED_STINGRAY_CAS) {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty in-memory store, so only the certificates
                // added below are in it.
                trustStore.load(null, null);
                // A null array adds nothing and null entries are skipped; the alias carries the
                // array index, so each alias is unique.
                for (int i = 0; trustedCerts != null && i < trustedCerts.length; i++) {
                    if (trustedCerts[i] != null) {
                        trustStore.setCertificateEntry("trusted cert" + i, trustedCerts[i]);
                    }
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
                tmf.init(trustStore);
                trustManagers = tmf.getTrustManagers();
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // makes the context use its default source.
            sslContext.init(null, trustManagers, null);
            SSLSocketFactory factory = new PinnedSslSocketFactory(sslContext.getSocketFactory(), getTlsProtocols(mode), true);
            // Registration and lookup lock the same map because HashMap is not thread-safe;
            // registering an id again replaces its earlier factory.
            synchronized (tlsConfigurations) {
                tlsConfigurations.put(id, factory);
            }
        } catch (Exception e) {
            // Any failure from KeyStore, TrustManagerFactory or SSLContext is logged and rethrown
            // with code 4010, the code getTlsSocketFactory uses for an unknown id, and nothing is
            // stored.
            logErrorWithCause(SecurIdHelper.class.getName(), "registerTlsConfiguration", e);
            throw new com.rsa.mfasecuridlib.exception.CryptoException(e.getMessage(), 4010);
        }
    }

    public static SSLSocketFactory getTlsSocketFactory(String id) throws com.rsa.mfasecuridlib.exception.CryptoException {
        synchronized (tlsConfigurations) {
            SSLSocketFactory factory = tlsConfigurations.get(id);
            if (factory == null) {
                throw new com.rsa.mfasecuridlib.exception.CryptoException("no TLS configuration " + id, 4010);
            }
            return factory;
        }
    }

    // ----- exceptions -----

    /** The library API exception for an MFA exception: the one of the same name, else its base. */
    public static SecurIDLibException toSecurIdException(MfaException ex) {
        // The first instanceof that matches decides the result, so any type here that extends
        // another listed type must stay above it. Only some of the mapped exceptions keep the
        // message.
        if (ex instanceof com.rsa.mfasecuridlib.exception.CtkipInvalidActivationCodeLengthException) {
            return new com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeLengthException();
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.CtkipInvalidUrlLengthException) {
            return new com.rsa.ctkip.exceptions.CtkipInvalidUrlLengthException();
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.CtkipInvalidUrlException) {
            return new com.rsa.ctkip.exceptions.CtkipInvalidUrlException();
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.InvalidParameterException) {
            return new com.rsa.securidlib.exceptions.InvalidParameterException(ex.getMessage());
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.TokenImportFailureException) {
            return new com.rsa.securidlib.exceptions.TokenImportFailureException();
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.CryptoException) {
            return new com.rsa.securidlib.exceptions.CryptoException(ex.getMessage());
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.CryptoInitializationException) {
            return new com.rsa.securidlib.exceptions.CryptoInitializationException();
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.DatabaseFullException) {
            return new com.rsa.securidlib.exceptions.DatabaseFullException();
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.DecryptFailException) {
            return new com.rsa.securidlib.exceptions.DecryptFailException(ex.getMessage());
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.EncryptFailException) {
            return new com.rsa.securidlib.exceptions.EncryptFailException(ex.getMessage());
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.DisabledTokenException) {
            return new com.rsa.securidlib.exceptions.DisabledTokenException();
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.DuplicateTokenException) {
            return new com.rsa.securidlib.exceptions.DuplicateTokenException();
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.ExpiredTokenException) {
            return new com.rsa.securidlib.exceptions.ExpiredTokenException();
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.InvalidPasswordException) {
            return new com.rsa.securidlib.exceptions.InvalidPasswordException();
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.InvalidPinException) {
            return new com.rsa.securidlib.exceptions.InvalidPinException();
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.InvalidPinLengthException) {
            return new com.rsa.securidlib.exceptions.InvalidPinLengthException();
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.InvalidTdpLengthException) {
            return new com.rsa.securidlib.exceptions.InvalidTdpLengthException();
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.InvalidTokenOperationException) {
            return new com.rsa.securidlib.exceptions.InvalidTokenOperationException();
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.InvalidTxDataLengthException) {
            return new com.rsa.securidlib.exceptions.InvalidTxDataLengthException();
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.SerializationException) {
            return new com.rsa.securidlib.exceptions.SerializationException();
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.TokenNotFoundException) {
            return new com.rsa.securidlib.exceptions.TokenNotFoundException();
        } else if (ex instanceof com.rsa.mfasecuridlib.exception.TransactionSigningException) {
            return new com.rsa.securidlib.exceptions.TransactionSigningException(ex.getMessage());
        }
        // Any type not matched above becomes the base exception with its message; a null argument
        // matches nothing and throws NullPointerException at getMessage.
        return new SecurIDLibException(ex.getMessage());
    }
}
