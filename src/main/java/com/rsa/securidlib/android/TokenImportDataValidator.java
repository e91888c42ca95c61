/*
 * Collects the scheme, authority and path strings that describe token import links, and offers
 * five static checks on a URI or a query string. Each check forwards its argument unchanged to
 * CtfUriValidator and returns that answer, so the matching rules and null handling live in that
 * class.
 */
package com.rsa.securidlib.android;

import com.rsa.mfasecuridlib.internal.CtfUriValidator;

import java.net.URI;

public class TokenImportDataValidator
{
	public static final String SCHEME_SECURID = "com.rsa.securid";
	public static final String SCHEME_SECURID_CTF_AUTHORITY = "ctf";
	public static final String SCHEME_SECURID_CTKIP_AUTHORITY = "ctkip";
	
	public static final String SCHEME_HTTP = "http";
	
	public static final String SCHEME_HTTP_AUTHORITY = "vendor.example";
	public static final String SCHEME_HTTP_CTF_PATH = "/android/token/ctf";
	public static final String SCHEME_HTTP_CTKIP_PATH = "/android/token/ctkip";
	
	/**
	 * The loopback address gives a third link family alongside the custom scheme and the http
	 * authority, with its own ctf and ctkip paths.
	 */
	public static final String LOCALHOST_AUTHORITY = "127.0.0.1";
	public static final String LOCALHOST_CTF_PATH = "/securid/ctf";
	public static final String LOCALHOST_CTKIP_PATH = "/securid/ctkip";
	
	public static final String VERIFIABLE_DOMAIN = "authenticator.vendor.example";

	/**
	 * Built from the parser's scheme constants, these give "http:/" and "https:/", a scheme
	 * followed by one slash rather than two.
	 */
	public static final String HTTP_PREFIX_SINGLESLASH = TokenImportDataParser.HTTP_SCHEME + "/";
	public static final String HTTPS_PREFIX_SINGLESLASH = TokenImportDataParser.HTTPS_SCHEME + "/";

	public static boolean isValidCtfUrl(URI uri)
	{
		return CtfUriValidator.isCtfRequestUri(uri);
	}

	public static boolean isValidCtkipUrl(URI uri)
	{
		return CtfUriValidator.isCtkipRequestUri(uri);
	}

	public static boolean isUnsupportedLegacyUrl(URI uri)
	{
		return CtfUriValidator.isLegacyTokenUri(uri);
	}

	public static boolean isValidCtfQuery(String query)
	{
		return CtfUriValidator.isValidCtfQuery(query);
	}
	
	public static boolean isValidCtkipQuery(String query)
	{
		return CtfUriValidator.isValidCtkipQuery(query);
	}
}
