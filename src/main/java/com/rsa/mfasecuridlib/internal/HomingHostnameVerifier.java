package com.rsa.mfasecuridlib.internal;

import android.net.Uri;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Hostname check of the MFA cloud connections: a host passes when the platform's default check
 * passes, or when it is the host of one of the URLs the homing lookups gave
 * (client.trustedHostnames).
 */
public class HomingHostnameVerifier implements HostnameVerifier {
    public final ServerClient client;

    public HomingHostnameVerifier(ServerClient client) {
        this.client = client;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        SecurIdHelper.logVerbose(ServerClient.TAG, "verifying hostname: " + hostname);
        if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
            return true;
        }
        synchronized (client) {
            for (String trusted : client.trustedHostnames) {
                String host = trusted.contains("://") ? Uri.parse(trusted).getHost() : trusted;
                if (host != null && host.equalsIgnoreCase(hostname)) {
                    return true;
                }
            }
        }
        SecurIdHelper.logError(ServerClient.TAG, "hostname failed verification: " + hostname);
        return false;
    }
}
