/*
 * Builds a single Volley POST-style request that sends a byte body to an endpoint with a JWT
 * accept and content type and an NGX-Subdomain header. It turns the reply into a TokenRecord7 for
 * the callback inherited from NetworkRequest. The constructor builds the request once, turns off
 * caching, and sets the retry policy and tag 1. createQueue stamps startTime and hands back that
 * same stored request, so the logged response time is measured from that call. Network and parse
 * errors go to the inherited handleError.
 */
package com.rsa.mfasecuridlib.internal;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class CacheableRequestWrapper extends NetworkRequest {
    public static final String TAG14 = "com.rsa.mfasecuridlib.internal.y0";

    /**
     * Constructor.
     *
     * @param subDomain value of the NGX-Subdomain header
     * @param endpoint  request URL
     * @param cert      request body
     */
    public CacheableRequestWrapper(final String subDomain, final String endpoint, final byte[] cert) {
        // Created once per wrapper, so every createQueue call returns this same request object.
        requestQueue = createRequest(subDomain, endpoint, cert);
        requestQueue.setShouldCache(false);
        requestQueue.setRetryPolicy(SecurIdHelper.createRetryPolicy());
        requestQueue.setTag(1);
    }

    public Request createRequest(final String subDomain, final String endpoint, final byte[] cert) {

        return new JsonBodyRequest
                (
                        endpoint,
                        cert,
                        null,
                        null
                ) {
            @Override
            public Map<String, String> getHeaders() {

                // A new map is built on each call, and only these two headers are sent.
                final Map<String, String> requestHeaders = new HashMap<>();

                requestHeaders.put("accept", "application/jwt");

                requestHeaders.put("NGX-Subdomain", subDomain);

                return requestHeaders;
            }

            @Override
            public String getBodyContentType() {
                return "application/jwt";
            }

            @Override
            public VolleyError parseNetworkError(final VolleyError volleyError) {

                handleError(volleyError);

                return volleyError;
            }

            @Override
            public Response<byte[]> parseNetworkResponse(final NetworkResponse response) {

                // Wraps the raw body bytes unchanged. Cache headers are parsed even though caching
                // is disabled on this request.
                final Response<byte[]> volleyResponse = Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));

                if (volleyResponse.isSuccess()) {
                    final byte[] jwtPublicKey = volleyResponse.result;
                    SecurIdHelper.logVerbose(TAG14,
                            " response time: " + (System.currentTimeMillis() - CacheableRequestWrapper.this.startTime));

                    final TokenRecord7 serverResponse = new TokenRecord7();

                    // version 0 marks a received body and 4006 marks a null body. The callback's
                    // onSuccess gets the record in both cases.
                    if (jwtPublicKey != null) {
                        serverResponse.version = 0;
                        serverResponse.publicKey = jwtPublicKey;
                    } else {
                        serverResponse.version = 4006;
                        SecurIdHelper.logVerbose(TAG14, "null response received.");
                    }

                    CacheableRequestWrapper.this.callback.onSuccess(serverResponse);
                } else {

                    handleError(volleyResponse.error);
                }

                return volleyResponse;
            }
        };
    }

    @Override
    public Request createQueue() {
        SecurIdHelper.logVerboseWithDetails(TAG14, "getRequest", "adding request to queue",
                "request: " + requestQueue.toString());
        // Set here rather than in the constructor, so the timing starts when the request is handed
        // out for queuing.
        startTime = System.currentTimeMillis();
        return requestQueue;
    }
}
