/*
 * Adds nothing to KeyBlob; gives PolicyDao its own row type.
 */
package com.rsa.mfasecuridlib.internal;

public class PolicyRecord extends KeyBlob {
}
