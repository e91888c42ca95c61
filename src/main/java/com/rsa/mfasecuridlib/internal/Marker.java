/*
 * Declares an empty marker interface with no members to implement.
 */
package com.rsa.mfasecuridlib.internal;

public interface Marker {}
