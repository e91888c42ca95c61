/*
 * Typed constants for hello extension numbers, compared by the wrapped Integer rather than by
 * identity. The constructor is private, but deserialization still builds new objects, and since
 * equals and hashCode work on value, a deserialized SUPPORTED_GROUPS equals the constant while
 * being a different object.
 */
package com.rsa.sslj.handshake;

import java.io.Serializable;

public final class ExtensionType implements Serializable {

	private static final long serialVersionUID = 1720034702524748830L;



	public static final ExtensionType SERVER_NAME = new ExtensionType(new Integer(0));

	public static final ExtensionType MAX_FRAGMENT_LENGTH = new ExtensionType(new Integer(1));

	public static final ExtensionType CLIENT_CERTIFICATE_URL = new ExtensionType(new Integer(2));

	public static final ExtensionType TRUSTED_CA_KEYS = new ExtensionType(new Integer(3));

	public static final ExtensionType TRUNCATED_HMAC = new ExtensionType(new Integer(4));

	public static final ExtensionType STATUS_REQUEST = new ExtensionType(new Integer(5));

	public static final ExtensionType SUPPORTED_GROUPS = new ExtensionType(new Integer(10));

	public static final ExtensionType EC_POINT_FORMATS = new ExtensionType(new Integer(11));

	public static final ExtensionType SIGNATURE_ALGORITHMS = new ExtensionType(new Integer(13));

	public static final ExtensionType RENEGOTIATION_INFO = new ExtensionType(new Integer(65281));

	private final Integer value;



	private ExtensionType(Integer value) {
		this.value = value;
	}



	public Integer getValue() {
		return value;
	}



	/**
	 * Unboxes the value; every constant here wraps a non-null Integer.
	 */
	public int getIntValue() {
		return value.intValue();
	}



	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The class is final, so this check matches only other ExtensionType objects.
		if (getClass() != obj.getClass())
			return false;
		ExtensionType other = (ExtensionType) obj;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}



	@Override
	public int hashCode() {
		// For SUPPORTED_GROUPS, value 10 gives 31 * 1 + 10 = 41.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}
}
