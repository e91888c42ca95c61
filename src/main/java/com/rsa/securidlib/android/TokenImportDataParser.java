/*
 * Holds the parameter names and scheme strings used for token import links. Its three static
 * lookups pass a query string unchanged to SecurIdHelper, which does all the extraction.
 */
package com.rsa.securidlib.android;

import com.rsa.mfasecuridlib.internal.SecurIdHelper;

public class TokenImportDataParser
{
	public static final String UTF8 = "UTF-8";
	
	public static final String CTF_PARAM_NAME = "ctfData";
	public static final String CTKIP_URL_PARAM_NAME = "url";
	public static final String CTKIP_ACTCODE_PARAM_NAME = "activationCode";
	public static final String CTKIP_SCHEME_PARAM_NAME = "scheme";
	public static final String HTTP = "http";
	public static final String HTTPS = "https";
	/**
	 * Scheme constants carry the trailing colon, for example "https:", and the validator extends
	 * them into its single-slash prefixes.
	 */
	public static final String HTTP_SCHEME = HTTP + ":";
	public static final String HTTPS_SCHEME = HTTPS + ":";
	
	public static String getCtfDataFromQuery(String query)
	{
	    return SecurIdHelper.extractCtfData(query);
	}

	public static String getCktipUrlFromQuery(String query)
	{
	    return SecurIdHelper.buildCtkipBaseUrl(query);
	}

	public static String getCtkipActCodeDataFromQuery(String query)
	{
	    return SecurIdHelper.extractCtkipField(query, 2);
	}
}
