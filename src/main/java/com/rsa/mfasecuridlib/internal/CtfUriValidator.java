package com.rsa.mfasecuridlib.internal;

import android.net.Uri;

import com.rsa.mfasecuridlib.exception.InvalidCtfFormatException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * Validates CTF and CTKIP URIs.
 * Handles both com.rsa.securid:// scheme and web-based equivalents.
 */
public class CtfUriValidator {

    public static final String TAG = "com.rsa.mfasecuridlib.internal.fa";

    // Check if the URI has a ctfData parameter (required for CTF requests)
    public static boolean hasCtfDataParameter(String str) {
        // The query is put on a fixed prefix so the Android Uri parser can read its parameters.
        // Any parse failure counts as absent.
        try {
            return Uri.parse("com.rsa.securid://ctf?" + str).getQueryParameter("ctfData") != null;
        } catch (Exception e) {
            return false;
        }
    }

    // Check if the URI has the CTKIP url parameter, or the scheme parameter when detailed is set
    public static boolean hasCtkipParameter(String str, boolean detailed) {
        boolean hasUrl = false;
        if (str != null) {
            try {
                Uri uri = Uri.parse("com.rsa.securid://ctkip?" + str.replace(" ", "%20"));
                String baseUrl = uri.getQueryParameter("url");
                String scheme = uri.getQueryParameter("scheme");
                String code = uri.getQueryParameter("activationCode");
                hasUrl = baseUrl != null;
                boolean hasScheme = scheme != null;
                // If detailed flag is true, return whether scheme is present
                // Otherwise return whether url is present
                return detailed ? hasScheme : hasUrl;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    // Check for the legacy http links with the /android/token/ctf or /android/token/ctkip path
    public static boolean isLegacyTokenUri(URI uri) {
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null && scheme.equalsIgnoreCase("http")) {
                String authority = uri.getAuthority();
                if (authority != null && authority.equalsIgnoreCase("vendor.example")) {
                    String path = uri.getPath();
                    if (path != null && (path.equalsIgnoreCase("/android/token/ctf") || path.equalsIgnoreCase("/android/token/ctkip"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Validate the URI scheme (com.rsa.securid, http, or https)
    public static boolean hasSecurIdScheme(URI uri) {
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null && (scheme.equalsIgnoreCase("com.rsa.securid") || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                return true;
            }
        }
        return false;
    }

    // Check if the URI is a CTF URI (ctf authority, or the /securid/ctf path on a known host)
    public static boolean isCtfUri(URI uri) {
        if (uri != null) {
            String authority = uri.getAuthority();
            String path = uri.getPath();
            if (authority != null) {
                if (authority.equalsIgnoreCase("ctf")) {
                    return true;
                }
                if (path != null) {
                    if ((authority.equalsIgnoreCase("127.0.0.1") || authority.equalsIgnoreCase("auth.service.example")) && path.equalsIgnoreCase("/securid/ctf")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Check if the URI is a CTKIP URI (ctkip authority, or the /securid/ctkip path on a known host)
    public static boolean isCtkipUri(URI uri) {
        if (uri != null) {
            String authority = uri.getAuthority();
            String path = uri.getPath();
            if (authority != null) {
                if (authority.equalsIgnoreCase("ctkip")) {
                    return true;
                }
                if (path != null) {
                    if ((authority.equalsIgnoreCase("127.0.0.1") || authority.equalsIgnoreCase("auth.service.example")) && path.equalsIgnoreCase("/securid/ctkip")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Validate a CTF query: ctfData must be present and, for version 2, consist of 81 digits
    public static boolean isValidCtfQuery(String str) {
        // A trailing '&' rejects the query even if ctfData is present.
        if (str == null || str.endsWith("&") || !hasCtfDataParameter(str)) {
            return false;
        }
        String ctfData = SecurIdHelper.extractCtfData(str);
        SecurIdHelper.logVerbose(TAG, "isValidCtfQuery", "ctfDataParameterValue - [redacted]");
        int ctfVersion;
        try {
            ctfVersion = CtfTokenFactory.detectCtfVersion(ctfData);
        } catch (InvalidCtfFormatException e) {
            return false;
        }
        SecurIdHelper.logVerbose(TAG, "isValidCtfQuery", "ctfVersion - " + ctfVersion);
        // Only version 2 has a length and character rule. Any other version that parses is
        // accepted.
        if (ctfVersion == 2) {
            if (ctfData.length() != 81) {
                return false;
            }
            for (int i = 0; i < 81; i++) {
                if (!Character.isDigit(ctfData.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    // Validate CTKIP query parameters (url and activationCode)
    public static boolean isValidCtkipQuery(String str) {
        // URL, scheme, and activationCode
        if (str == null || str.length() == 0 || str.endsWith("&") || !hasCtkipParameter(str, false)) {
            return false;
        }
        String scheme = SecurIdHelper.extractCtkipField(str, 0);
        String baseUrl = SecurIdHelper.extractCtkipField(str, 1);
        String activationCode = SecurIdHelper.extractCtkipField(str, 2);
        String url = SecurIdHelper.buildCtkipBaseUrl(str);
        // Scheme must be http/https if present, and then the url must not carry its own scheme
        if (!hasCtkipParameter(str, true) || ((scheme.toLowerCase().equals("http") || scheme.toLowerCase().equals("https")) && !baseUrl.toLowerCase().startsWith("http:") && !baseUrl.toLowerCase().startsWith("https:"))) {
            if (baseUrl.length() > 0 && baseUrl.length() <= 1024) {
                String urlLower = url.toLowerCase();
                // The single-slash forms are accepted as prefixes, but a prefix alone is rejected.
                if ((urlLower.startsWith("http://") || urlLower.startsWith("https://") || urlLower.startsWith("https:/") || urlLower.startsWith("http:/")) && !urlLower.equals("http://") && !urlLower.equals("https://") && !urlLower.equals("https:/") && !urlLower.equals("http:/")) {
                    try {
                        new URL(url);
                        if (activationCode.length() <= 40) {
                            return true;
                        }
                        return false;
                    } catch (MalformedURLException e) {
                        return false;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    // Check if a URI is a valid CTF request (scheme, authority, and query present)
    public static boolean isCtfRequestUri(URI uri) {
        // A query string must be present. The query contents are checked by the isValid methods.
        return uri != null && hasSecurIdScheme(uri) && isCtfUri(uri) && uri.getQuery() != null;
    }

    // Check if a URI is a valid CTKIP request (scheme, authority, and query present)
    public static boolean isCtkipRequestUri(URI uri) {
        return uri != null && hasSecurIdScheme(uri) && isCtkipUri(uri) && uri.getQuery() != null;
    }
}
