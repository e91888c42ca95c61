package com.rsa.mfasecuridlib.authenticator.request.specification;

/**Defines an authentication method using a QR code.
 */
public class QRCodeAuthMethodSpecification extends AuthMethodSpecification {

}
