package com.rsa.mfasecuridlib.internal;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

/**
 * A request that sends a raw byte body with the JSON content type.<br>
 * It extends {@link com.android.volley.Request}, defining its getBody methods
 */
public abstract class JsonBodyRequest extends com.android.volley.Request<byte[]>
{
	/**
	 * Sent as-is for both getBody and getPostBody.
	 */
	public final byte[] body;
	public Listener<byte[]> responseListener;
	/**
	 * Creates a new request with the given Http method, url and body.
	 *
	 * @param method
	 *            the http method
	 * @param url
	 *            the url for the request
	 * @param body
	 *            the body to be sent
	 * @param listener
	 *            the response listener (not stored)
	 * @param errorListener
	 *            the listener that will receive the error
	 */
	public JsonBodyRequest(int method, String url,
	                   byte[] body,
	                   Listener<byte[]> listener,
	                   ErrorListener errorListener)
	{
		super(method, url, errorListener);
		this.body = body;
	}
	/**
	 * Creates a new request with http method 1 and the given url. It's just a
	 * shortcut for {@link #JsonBodyRequest(int, String, byte[], Listener, ErrorListener)}.
	 *
	 * @param url
	 *            the url for the request
	 * @param body
	 *            the body to be sent
	 * @param listener
	 *            the response listener (not stored)
	 * @param errorListener
	 *            the listener that will receive the error
	 */
	public JsonBodyRequest(String url,
	              byte[] body,
	              Listener<byte[]> listener,
	              ErrorListener errorListener)
	{
		this(1, url, body, listener, errorListener);
	}
	/**
	 * Intentionally empty. The listener passed to the constructors is not stored, so nothing
	 * receives the parsed response here.
	 */
	@Override
	public void deliverResponse(byte[] response)
	{
		// Responses are not delivered to a listener.
	}
	@Override
	public byte[] getBody()
	{
		// Returns the stored array itself, so later changes to it alter what is sent.
		return this.body;
	}
	@Override
	public byte[] getPostBody()
	{
		return this.body;
	}
	@Override
	public String getBodyContentType()
	{
		// Fixed regardless of the body bytes.
		return "application/json";
	}
	@Override
	public String getPostBodyContentType()
	{
		// Delegates so the POST content type always matches getBodyContentType.
		return getBodyContentType();
	}
}
