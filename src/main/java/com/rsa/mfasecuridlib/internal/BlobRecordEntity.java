/*
 * Empty subclass of KeyBlob that adds no fields or behaviour.
 */
package com.rsa.mfasecuridlib.internal;

public class BlobRecordEntity extends KeyBlob {}
