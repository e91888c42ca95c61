package com.rsa.mfasecuridlib.authenticator.request.specification;

/**A base class for specification objects that define a chosen authentication method.
 *
 * To create an {@link AuthMethodSpecification} object, use a more specific subclass.
 */

public abstract class AuthMethodSpecification {

}
