package com.rsa.mfasecuridlib.authenticator.request.specification;

/**Defines an authentication method using a challenge.
 */
public class ChallengeAuthMethodSpecification extends AuthMethodSpecification  {

}
