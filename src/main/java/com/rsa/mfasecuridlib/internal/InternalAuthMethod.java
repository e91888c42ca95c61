/*
 * Subclass of AuthMethod that adds no fields or behavior of its own.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.authenticator.method.AuthMethod;

public class InternalAuthMethod extends AuthMethod {
}
