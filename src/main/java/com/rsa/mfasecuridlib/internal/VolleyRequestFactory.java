/*
 * Builds one Volley GET request per instance for a URL, as JSON, string or raw bytes, and keeps it
 * in requestQueue. createQueue records startTime and returns that request for queuing. Each
 * request's parseNetworkResponse turns the body into a TokenRecord7 and passes it to
 * callback.onSuccess. Its expiry is the milliseconds since startTime. Its version is 0 when a
 * payload arrived and 4006 when the payload is null or empty. Network and parse errors go to
 * handleError instead. Because expiry is measured from startTime, createQueue should run just
 * before the request is sent.
 */
package com.rsa.mfasecuridlib.internal;

import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyRequestFactory extends NetworkRequest {

    public final static String TAG = "com.rsa.mfasecuridlib.internal.x0";

    public String url;

    /**
     * With no response type given, the request is built as JSON.
     */
    public VolleyRequestFactory(String url) {
        this.url = url;
        requestQueue = createJsonRequest();
    }

    /**
     * STRING and BYTE pick their builders, and any other value falls to JSON. A null responseType
     * throws NullPointerException at equals.
     */
    public VolleyRequestFactory(ResponseType responseType, String url) {
        this.url = url;
        requestQueue =  responseType.equals(ResponseType.STRING) ? createStringRequest()
                        : responseType.equals(ResponseType.BYTE) ? createBytesRequest()
                        : createJsonRequest();

    }

    /**
     * Each call returns the same request object and resets startTime, so the response time counts
     * from the latest call.
     */
    @Override
    public Request createQueue() {
        SecurIdHelper.logVerboseWithDetails(TAG, "getRequest",
                "Adding request to queue", "request: " + requestQueue.toString());
        //set start time
        startTime = System.currentTimeMillis();
        return requestQueue;

    }

    public final Request createBytesRequest() {

        // Response type is byte[]; the three null arguments leave no request body and no Volley
        // listeners.
        Request request = new JsonBodyRequest(Request.Method.GET, url, null, null, null) {
            //call back fails
            @Override
            public VolleyError parseNetworkError(VolleyError volleyError) {
                // The error is reported through handleError, then returned unchanged so Volley
                // still treats the request as failed.
                handleError(volleyError);
                return volleyError;
            }
            @Override
            public Response<byte[]> parseNetworkResponse(NetworkResponse networkResponse) {
                // Unlike the other two builders, this one keeps the server's own cache headers
                // rather than calling buildCacheEntry.
                Response<byte[]> response = Response.success(networkResponse.data,
                        HttpHeaderParser.parseCacheHeaders(networkResponse));
                //callback
                if (response.isSuccess()) {
                    VolleyRequestFactory serverRequest = VolleyRequestFactory.this;
                    byte[] data = response.result;
                    // Listeners passed to the superclass are null, so results reach the caller
                    // only through callback, on the thread that parses the response.
                    long responseTime = System.currentTimeMillis() - serverRequest.startTime;
                    SecurIdHelper.logVerbose(TAG, serverRequest.url + " response time: " + responseTime);
                    TokenRecord7 result = new TokenRecord7();
                    result.expiry = responseTime;
                    // Only a null body counts as missing; an empty byte array still gives version
                    // 0 with an empty publicKey.
                    if (data != null) {
                        result.version = 0;
                        result.publicKey = data;
                    } else {
                        result.version = 4006;
                    }
                    serverRequest.callback.onSuccess(result);
                } else {
                    handleError(response.error);
                }
                return response;
            }
        };

        // Caching is switched off, so the cache entries built for the responses are not stored by
        // the queue.
        request.setShouldCache(false);
        request.setRetryPolicy(SecurIdHelper.createRetryPolicy());
        // Tag 1 is the same for all three request kinds, so cancelling by that tag on a queue
        // cancels them all.
        request.setTag(1);
        return request;
    }

    public final Request createJsonRequest() {
        Request request = new JsonObjectRequest(Request.Method.GET, url, null, null, null) {

            @Override
            public VolleyError parseNetworkError(VolleyError volleyError) {
                // back fails
                handleError(volleyError);
                return volleyError;
            }

            @Override
            public Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {

                Response<JSONObject> response;
                try {

                    // Volley's parseCharset falls back to ISO-8859-1 when the Content-Type header
                    // names no charset.
                    String jsonString =
                            new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
                    SecurIdHelper.logVerboseWithDetails(TAG, "parseNetworkResponse",
                            "parse network response", "response: " + jsonString);
                    // A body that is not a JSON object makes the JSONObject constructor throw,
                    // which becomes a ParseError.
                    response = Response.success(
                            new JSONObject(jsonString), buildCacheEntry(VolleyRequestFactory.this, networkResponse)
                    );
                } catch (UnsupportedEncodingException e) {
                    response = Response.error(new ParseError(e));
                } catch (JSONException je) {
                    response = Response.error(new ParseError(je));
                }
                // callback response
                if (response.isSuccess()) {
                    VolleyRequestFactory serverRequest = VolleyRequestFactory.this;
                    JSONObject json = response.result;
                    long responseTime = System.currentTimeMillis() - serverRequest.startTime;
                    SecurIdHelper.logVerbose(TAG, serverRequest.url + " response time: " + responseTime);
                    TokenRecord7 result = new TokenRecord7();
                    result.expiry = responseTime;
                    if (json != null) {
                        SecurIdHelper.logVerboseWithDetails(TAG, "onJsonResponse", "json response received",
                                "response: " + json.toString());
                        result.version = 0;
                        // The JSON is stored back as text in alias, so the caller must parse it
                        // again.
                        result.alias = json.toString();
                    } else {
                        result.version = 4006;
                    }
                    serverRequest.callback.onSuccess(result);
                } else {
                    // Parse failures go to handleError here, from inside parseNetworkResponse, not
                    // from parseNetworkError.
                    handleError(response.error);
                }

                return response;
            }
        };

        request.setShouldCache(false);
        request.setRetryPolicy(SecurIdHelper.createRetryPolicy());
        request.setTag(1);
        return request;
    }

    public final Request createStringRequest() {
        Request request = new StringRequest(Request.Method.GET, url, null, null) {
            //callback fails
            @Override
            public VolleyError parseNetworkError(VolleyError volleyError) {

                handleError(volleyError);
                return volleyError;
            }

            @Override
            public Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
                Response<String> response;
                try {

                    // Decoding fails only for an unknown charset name, which becomes a ParseError.
                    response = Response.success(new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers)),
                            buildCacheEntry(VolleyRequestFactory.this, networkResponse)
                    );
                } catch (UnsupportedEncodingException e) {
                    response = Response.error(new ParseError(e));
                }

                if (response.isSuccess()) {
                    VolleyRequestFactory serverRequest = VolleyRequestFactory.this;
                    String body = response.result;
                    long responseTime = System.currentTimeMillis() - serverRequest.startTime;
                    SecurIdHelper.logVerbose(TAG, serverRequest.url + " response time: " + responseTime);
                    SecurIdHelper.logVerboseWithDetails(TAG, "onStringResponse", "response received", "response: " + body);
                    TokenRecord7 result = new TokenRecord7();
                    result.expiry = responseTime;
                    // TextUtils.isEmpty treats both null and "" as empty; an empty body "" gives
                    // version 4006 and alias left unset.
                    if (!TextUtils.isEmpty(body)) {
                        result.version = 0;
                        result.alias = body;
                    } else {
                        result.version = 4006;
                    }
                    serverRequest.callback.onSuccess(result);
                } else {
                    handleError(response.error);
                }
                return response;
            }
        };

        request.setShouldCache(false);
        request.setRetryPolicy(SecurIdHelper.createRetryPolicy());
        request.setTag(1);
        return request;
    }

    /**
     * Builds a cache entry from the server's caching headers, or a blank one if there are none. It
     * always replaces softTtl and ttl with fixed offsets from now: for now = T, softTtl = T +
     * 3,600,000 and ttl = T + 86,400,000. The serverRequest argument is not read.
     */
    public static Cache.Entry buildCacheEntry(VolleyRequestFactory serverRequest, NetworkResponse networkResponse) {
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(networkResponse);
        if (entry == null) {
            entry = new Cache.Entry();
        }
        final long cacheHitButRefreshed = 60 * 60 * 1000; // 1 hour in millis
        final long cacheExpired = 24 * 60 * 60 * 1000; // 24 hours in millis
        long now = System.currentTimeMillis();
        long softExpire = now + cacheHitButRefreshed;
        long ttl = now + cacheExpired;
        entry.data = networkResponse.data;
        entry.softTtl = softExpire;
        entry.ttl = ttl;
        String headerValue;
        headerValue = networkResponse.headers.get("Date");
        // serverDate and lastModified are set only when their headers are present; otherwise they
        // keep what parseCacheHeaders found, or the default.
        if (headerValue != null) {
            entry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
        }
        headerValue = networkResponse.headers.get("Last-Modified");
        if (headerValue != null) {
            entry.lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
        }
        // The complete header map is kept on the entry, not only the two dates read above.
        entry.responseHeaders = networkResponse.headers;

        return entry;
    }
    public enum ResponseType {
        JSON,
        STRING,
        BYTE
    }
}
