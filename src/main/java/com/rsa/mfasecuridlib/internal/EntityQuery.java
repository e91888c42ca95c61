/*
 * Extends ActivationStore with one query returning a Vector of matches, optionally distinct.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.exception.InvalidParameterException;

import java.util.Vector;

public interface EntityQuery extends ActivationStore {
    Vector query(String selection, String[] selectionArgs, boolean distinct) throws InvalidParameterException;
}
