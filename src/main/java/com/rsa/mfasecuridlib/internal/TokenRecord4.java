/*
 * KeyBlob subclass that adds no fields or methods of its own.
 */
package com.rsa.mfasecuridlib.internal;

public class TokenRecord4 extends KeyBlob { }
