/*
 * Wraps an auth method stored in the DataStore's authMethodStore, taking params.width as its id
 * and params.name as its name; execute deletes the stored record with that id. Equality and
 * hashing go by name, ignoring case.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import support.app.util.text.StringUtils;

public class StoredMethod extends InternalAuthMethod implements TaskCallback {
	public static final String TAG = "com.rsa.mfasecuridlib.internal.i";

	public final String name;
	public final int methodId;
	public final DataStore repository;

	/**
	 * Constructor for StoredMethod class (methods stored in the Mfa Storage )
	 *
	 * @param params MFA method parameters
	 * @param repository data access object
	 * @param keyManager instance of crypto wrapper
	 * @throws InvalidParameterException  If condition check fails
	 */
	public StoredMethod(EncodedParams params, DataStore repository, KeyManager2 keyManager) throws InvalidParameterException {
		super();

		// keyManager is only checked for null and is not stored.
		if (keyManager == null || repository == null) {
			throw StringUtils.a(TAG, "constructor", "data is null", 1500);
		}

		methodId = params.width;
		// Zero or negative ids are rejected with 1501.
		if (methodId <= 0) {
			throw StringUtils.a(TAG, "constructor", "method id isn't correct", 1501);
		}
		this.repository = repository;
		this.name = params.name;
	}

	@Override
	public void execute() {
		SecurIdHelper.logVerbose(TAG, "delete", "start");

        EncodedParams params = repository.authMethodStore.getById(methodId);
        repository.authMethodStore.delete(new EncodedParams[]{params});
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o.getClass() != StoredMethod.class)
			return false;

		StoredMethod token = (StoredMethod) o;

		// A null name on either side makes the result false.
		if (name != null && token.name != null)
			return name.equalsIgnoreCase(token.name);
		else
			return false;
	}

	@Override
	public int hashCode() {
		int code = 17;
		// Case-folded hashing matches equalsIgnoreCase; with a null name the result is (0 + 31 *
		// 17) * 17 = 8959.
		code = ((name == null ? 0 : SecurIdHelper.caseFoldedHash(name) ) + 31 * code);
		return code * 17;
	}
}
