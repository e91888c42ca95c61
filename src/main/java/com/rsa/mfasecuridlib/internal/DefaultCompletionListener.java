/*
 * Empty class that only takes what implementing CipherConstants gives it.
 */
package com.rsa.mfasecuridlib.internal;

public class DefaultCompletionListener implements CipherConstants
{
}
