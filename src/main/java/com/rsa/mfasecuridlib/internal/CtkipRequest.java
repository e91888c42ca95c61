/*
 * Wraps one CT-KIP SOAP call as a Volley POST and reports its outcome through a result record and
 * a one-shot latch shared with the caller. The caller builds the request with buildRequest() and
 * hands it to a Volley queue. Volley then calls either the error listener or deliverResponse, and
 * both fill response before counting responseLatch down. A thread that awaits responseLatch can
 * therefore read response.version and response.iv once it returns.
 */
package com.rsa.mfasecuridlib.internal;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLException;

/**
 * One SOAP POST of the CT-KIP exchange. The result lands in response: version 0 and the body in
 * iv on success, 4001 when the server certificate is not trusted, 4004 for any other failure.
 * responseLatch opens when the result is there.
 */
public class CtkipRequest {
    public static final String TAG = "com.rsa.mfasecuridlib.internal.c9";

    public final String operation;
    public final String activationCode;
    public final String url;
    public final byte[] body;
    public final boolean secure;
    public boolean deviceBound;

    public final CountDownLatch responseLatch = new CountDownLatch(1);
    public TokenRecord7 response = new TokenRecord7();

    public CtkipRequest(String operation, String activationCode, String url, byte[] body, boolean secure) {
        this.operation = operation;
        this.activationCode = activationCode;
        this.url = url;
        this.body = body;
        this.secure = secure;
        // Starts as a failure, so a result read before any callback has run reports 4004 rather
        // than success.
        this.response.version = 4004;
    }

    public Request<byte[]> buildRequest() {
        Request<byte[]> request = new Request<byte[]>(Request.Method.POST, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure whose cause is an SSLException, such as a rejected server certificate,
                // gives 4001. A null error or any other cause gives 4004.
                boolean untrusted = error != null && error.getCause() instanceof SSLException;
                SecurIdHelper.logWarn(TAG, "onErrorResponse", "ctkip request failed, untrusted = " + untrusted);
                response.version = untrusted ? 4001 : 4004;
                responseLatch.countDown();
            }
        }) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse networkResponse) {
                // The raw reply bytes are passed through without parsing. The cache headers are
                // worked out, but caching is off for this request.
                return Response.success(networkResponse.data, HttpHeaderParser.parseCacheHeaders(networkResponse));
            }

            @Override
            protected void deliverResponse(byte[] data) {
                // The SOAP reply body is carried in the iv field. It is stored before version is
                // set to 0, and both are set before the latch opens.
                response.iv = data;
                response.version = 0;
                responseLatch.countDown();
            }

            @Override
            public byte[] getBody() {
                return body;
            }

            @Override
            public String getBodyContentType() {
                return "text/xml; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The CT-KIP operation name travels in the SOAPAction header, and the XML body is
                // returned as given.
                headers.put("SOAPAction", operation);
                return headers;
            }
        };
        // With caching off, every POST goes to the server instead of being answered from a stored
        // reply.
        request.setShouldCache(false);
        // One attempt with a 30000 ms timeout. With zero retries, the backoff multiplier of 1 has
        // no effect.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        return request;
    }
}
