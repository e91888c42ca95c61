/*
 * Subclasses KeyBlob without adding or overriding any member, so it behaves exactly as KeyBlob.
 */
package com.rsa.mfasecuridlib.internal;

public class LegacyAuthenticator extends KeyBlob {
}
