/*
 * Accepts a TLS hostname only when it matches, ignoring case, the host part of an entry in the
 * client's requestTags collection. verify logs the session details, walks the collection and stops
 * at the first match, and hostOf reduces each entry to a bare host for the comparison. Any other
 * hostname is rejected and logged as an error.
 */
package com.rsa.mfasecuridlib.internal;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class AllowlistHostnameVerifier implements HostnameVerifier {
    public final SecureVolleyClient config;

    public AllowlistHostnameVerifier(SecureVolleyClient sConfig) {
        config = sConfig;
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {
        boolean retVal = false;

        SecurIdHelper.logVerbose(SecureVolleyClient.TAG, "verifying hostname: " + hostname);

        // The session may be null; its details are only logged and play no part in the decision.
        if (session != null) {
            SecurIdHelper.logVerbose(SecureVolleyClient.TAG, "verifying get protocol ctkip: " + session.getProtocol());
            SecurIdHelper.logVerbose(SecureVolleyClient.TAG, "verifying get cipher suite ctkip: " + session.getCipherSuite());
            SecurIdHelper.logVerbose(SecureVolleyClient.TAG, "verifying get peer host ctkip: " + session.getPeerHost());
        }

        Iterator<String> it = config.requestTags.iterator();
        while (it.hasNext()) {
            String endPoint = it.next();
            SecurIdHelper.logVerbose(SecureVolleyClient.TAG, "checking allowed endPoint = " + endPoint);
            // Null entries never match and a null hostname matches nothing, so an empty collection
            // or a null hostname returns false.
            if (endPoint != null && hostname != null && hostOf(endPoint).equalsIgnoreCase(hostname)) {
                retVal = true;
                break;
            }
        }

        if (!retVal) {
            SecurIdHelper.logError(SecureVolleyClient.TAG, "hostname failed verification: " + hostname);
        }
        return retVal;
    }

    private static String hostOf(String endPoint) {
        String value = endPoint.trim();
        try {
            // Prefixing "//" makes a value without a scheme, such as "api.example.com:443/x",
            // parse as an authority, so getHost yields "api.example.com".
            URI uri = new URI(value.contains("://") ? value : "//" + value);
            String host = uri.getHost();
            if (host != null) {
                // URI returns IPv6 literals in brackets, e.g. "[::1]"; stripping them yields "::1"
                // for the comparison.
                if (host.startsWith("[") && host.endsWith("]")) {
                    host = host.substring(1, host.length() - 1);
                }
                return host;
            }
        } catch (URISyntaxException e) {
            // Fall back to the endpoint as given.
        }
        // When parsing fails or finds no host, the trimmed entry itself is compared with the
        // hostname.
        return value;
    }
}
