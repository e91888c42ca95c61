/*
 * Empty subclass of KeyBlob that adds no fields or behavior.
 */
package com.rsa.mfasecuridlib.internal;

public class BlobEntity extends KeyBlob {}
