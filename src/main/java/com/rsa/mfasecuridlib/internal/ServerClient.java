/*
 * Sends HTTP requests through a Volley queue built over a custom HurlStack. That stack makes every
 * connection HTTPS and picks an SSL socket factory per URL path. It also sets a hostname verifier
 * built on this client and 40-second timeouts. addToRequestQueue blocks the caller for up to 30
 * seconds waiting for the reply. The strict-SSL paths and trusted hostnames are shared lists that
 * the synchronized add methods fill.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Simple wrapper around a Volley request queue.
 */
public class ServerClient {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.p";
    public static ServerClient instance;

    public com.android.volley.RequestQueue requestQueue;
    public Context context;
    public List<String> trustedHostnames;
    public List<String> strictSslEndpoints;


    /**
     * Creates the Volley queue with the custom stack and starts it right away, so requests can be
     * added once construction returns.
     */
    public ServerClient(Context context) {
        if (requestQueue == null) {
            trustedHostnames = new ArrayList<>();
            strictSslEndpoints = new ArrayList<>();
            this.context = context;
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context, createHttpStack());
            requestQueue.start();
        }
    }

    public final com.android.volley.toolbox.HurlStack createHttpStack() {
        return new com.android.volley.toolbox.HurlStack() {
            @Override
            public HttpURLConnection createConnection(URL url) throws IOException {
                // The cast requires an https URL; any other scheme throws ClassCastException here,
                // outside the try block.
                HttpsURLConnection urlConnection = (HttpsURLConnection) super.createConnection(url);

                try {
                    SSLSocketFactory sslSocketFactory;
                    // Matching uses the exact URL path without the query. For example, a request
                    // to /a/b?x=1 counts as /a/b.
                    if ((strictSslEndpoints).contains(url.getPath())) {
                        SecurIdHelper.logVerbose(TAG, "enforcing strict SSL checking: " + url.toString());
                        sslSocketFactory = TlsCertificates.createSslSocketFactory(false);
                    } else {
                        SecurIdHelper.logVerbose(TAG, "not enforcing strict SSL checking: " + url.toString());
                        sslSocketFactory = TlsCertificates.createSslSocketFactory(true);
                    }

                    urlConnection.setSSLSocketFactory(sslSocketFactory);
                    // The verifier is given this client instance.
                    urlConnection.setHostnameVerifier(new HomingHostnameVerifier(ServerClient.this));

                    urlConnection.setConnectTimeout(40 * 1000);
                    urlConnection.setReadTimeout(40 * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return urlConnection;
            }
        };
    }

    /**
     * Blocks the calling thread, so it must not run on a thread that the queue's callbacks need.
     */
    public TokenRecord7 addToRequestQueue(NetworkRequest request) {
        SecurIdHelper.logVerbose(TAG, "addToRequestQueue", "adding http request to a queue");

        requestQueue.add(request.createQueue());

        TokenRecord7 responseObject = new TokenRecord7();
        // 4004 is the code returned if waiting is interrupted before any response is taken.
        responseObject.version = 4004;

        try {
            // The await result is ignored, so after the 30-second limit the method returns
            // whatever request.response holds at that moment.
            request.responseLatch.await(30, TimeUnit.SECONDS);
            responseObject = request.response;
        } catch (InterruptedException e) {
            // On interruption the preset record is returned with 4005, and the thread's interrupt
            // flag stays cleared.
            responseObject.version = 4005;
        }
        return responseObject;
    }

    /**
     * Endpoints are stored by path, and a path already present is not added twice.
     */
    public synchronized void addStrictSslEndpoint(ServerUri endpoint) {
        if (!strictSslEndpoints.contains(endpoint.path)) {
            SecurIdHelper.logVerbose(TAG, "adding strict SSL endpoint: " + endpoint.path);
            strictSslEndpoints.add(endpoint.path);
        }
    }

    /**
     * Add a hostname to the Trusted hostname array
     */
    public synchronized void addTrustedHostname(String trustedHostname) {
        // Null or empty hostnames are ignored, and duplicates are added only once.
        if (!TextUtils.isEmpty(trustedHostname)) {
            if (!trustedHostnames.contains(trustedHostname)) {
                SecurIdHelper.logVerbose(TAG, "adding trusted hostname: " + trustedHostname);
                trustedHostnames.add(trustedHostname);
            }
        }
    }
}
