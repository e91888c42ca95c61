/*
 * Empty subclass of AuthMethodSpecification with no fields or methods of its own.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.authenticator.request.specification.AuthMethodSpecification;

public class FidoAuthMethodSpecification extends AuthMethodSpecification
{
}
