/*
 * Adds no members; it is a KeyBlob under its own type name.
 */
package com.rsa.mfasecuridlib.internal;

public class DefaultAuthEntity extends KeyBlob {
}
