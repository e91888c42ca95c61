/*
 * Declares no members of its own, so it is a separately named type with exactly KeyBlob's state
 * and behavior.
 */
package com.rsa.mfasecuridlib.internal;

public class StoredRecord2 extends KeyBlob {
}
