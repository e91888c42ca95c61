/*
 * Subtype of KeyBlob that adds no fields or behaviour of its own.
 */
package com.rsa.mfasecuridlib.internal;

public class StoredRecord extends KeyBlob
{

}
