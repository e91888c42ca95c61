/*
 * Maps a numeric extension id to a new extension object of that kind; ids without a case yield
 * null, and a null argument throws NullPointerException when the switch unboxes it.
 */
package com.rsa.sslj.handshake;

public abstract class ExtensionFactory {

	public static HelloExtension createExtension(Integer extensionId) {
		switch (extensionId) {
		case 0:
			return new ServerNameExtension();
		case 1:
			return new MaxFragmentLengthExtension();
		case 65281:
			return new RenegotiationInfoExtension();
		case 4:
			return new EmptyExtension();
		case 10:
			return new EllipticCurvesExtension();
		case 11:
			return new EcPointFormatsExtension();
		case 13:
			return new SignatureAlgorithmsExtension();
		default:
			return null;
		}
	}
}
