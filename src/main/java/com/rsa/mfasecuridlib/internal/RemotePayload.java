/*
 * Plain data holder that Gson reads from or writes to JSON under the short key on each field: five
 * strings, one long and two ints.
 */
package com.rsa.mfasecuridlib.internal;

import com.google.gson.annotations.SerializedName;

public class RemotePayload {

	@SerializedName("i") public String label;
	@SerializedName("w") public String title;
	@SerializedName("f") public String tag;
	@SerializedName("ss") public String summary;
	@SerializedName("ee") public String detail;
	@SerializedName("zz") public long timestamp;
	@SerializedName("oo") public int firstCode;
	@SerializedName("r") public int secondCode;
}
