/*
 * KeyBlob subtype that adds no fields or methods of its own.
 */
package com.rsa.mfasecuridlib.internal;

public class DefaultResponse extends KeyBlob {}
