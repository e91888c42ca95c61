package com.rsa.mfasecuridlib.internal;

import b.b.c.e0.c_2;

/**
 * Each field pairs with the short key in its annotation. Renaming a field keeps that key.
 */
public class RemotePayload {

	@c_2("i") public String label;
	@c_2("w") public String title;
	@c_2("f") public String tag;
	@c_2("ss") public String summary;
	@c_2("ee") public String detail;
	@c_2("zz") public long timestamp;
	@c_2("oo") public int firstCode;
	@c_2("r") public int secondCode;
}
