/*
 * Builds, for each instance, one started Volley request queue whose HTTP stack sets up every
 * connection for TLS. Each new connection gets an SSL socket factory chosen by the
 * trustAllCertificates flag, a hostname verifier bound to this client, and 40-second connect and
 * read timeouts. The flag is read when each connection is created, so changing it affects only
 * later connections.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class SecureVolleyClient {

  public static SecureVolleyClient instance;
  public RequestQueue requestQueue;
  public List<String> requestTags;
  public boolean trustAllCertificates = false;

  public SecureVolleyClient(final Context context) {
    if (this.requestQueue == null) {
      // Creating the request queue
      this.requestTags = new ArrayList<>();

      // Setting up the HTTP stack with the TLS settings.
      final HurlStack stack = this.createHttpStack();
      this.requestQueue = Volley.newRequestQueue(context, stack);

      // Starting the queue
      this.requestQueue.start();
    }

  }

  public final HurlStack createHttpStack() {
    return new HurlStack() {
      @Override
      public HttpURLConnection createConnection(final URL url) throws IOException {
        // The cast requires https URLs; a plain http URL throws ClassCastException here, outside
        // the try below.
        final HttpsURLConnection urlConnection = (HttpsURLConnection) super
            .createConnection(url);
        try {
          // Fetching the SSLContext based on whether all certificates
          // should
          // be trusted.
          SecurIdHelper.logVerbose(TAG, "trust all certificated flag "
              + trustAllCertificates);

          urlConnection
              .setSSLSocketFactory(SslFactoryProvider.getSslFactory(trustAllCertificates));
          urlConnection.setHostnameVerifier(new AllowlistHostnameVerifier(SecureVolleyClient.this));
          // 40000 ms is 40 seconds, applied to both connecting and reading.
          urlConnection.setConnectTimeout(40000);
          urlConnection.setReadTimeout(40000);
        } catch (final Exception e) {
          // Setup failures are logged, and the connection is still returned with whatever settings
          // were applied before the failure.
          SecurIdHelper.logErrorWithCause(TAG, "problem with connection", e);
        }
        return urlConnection;
      }
    };

  }

  public static final String TAG = "com.rsa.mfasecuridlib.internal.z8";
}
