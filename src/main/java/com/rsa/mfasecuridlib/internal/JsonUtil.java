package com.rsa.mfasecuridlib.internal;

/** Transform the Json string into object. */

public class JsonUtil {
	public static final String TAG = "com.rsa.mfasecuridlib.internal.ha";

	private static com.google.gson.Gson createGson() {
		com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
		builder.disableHtmlEscaping();
		return builder.create();
	}

	/**
	 * Deserialize a JSON payload into an object of the specified type (class).
	 *
	 * @param <T>
	 *            target class type
	 * @param input
	 *            the JSON payload
	 * @param classOfT
	 *            the class type to return the instance of
	 * @return object of the type argument after transforming the JSON to it
	 */
	public static <T> T fromJson(String input, Class<T> classOfT) {
		com.google.gson.Gson gson = createGson();
		T object = null;
		try {
			// Malformed JSON is logged and yields null, so callers must handle a null result.
			object = gson.fromJson(input, classOfT);
		} catch (com.google.gson.JsonSyntaxException e) {
			SecurIdHelper.logErrorWithCause(TAG, "can't convert into json", e);
		}

		return object;
	}
}
