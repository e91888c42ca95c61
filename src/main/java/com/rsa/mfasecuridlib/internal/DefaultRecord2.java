/*
 * Subclass of KeyBlob that declares no members of its own.
 */
package com.rsa.mfasecuridlib.internal;

public class DefaultRecord2 extends KeyBlob {
}
