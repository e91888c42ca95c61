/*
 * Base for ASN.1 type descriptors that carry an optional explicit tag, an implicit tag and a
 * universal tag, with -1 meaning absent. decode checks and strips the explicit wrapper, then
 * decodeImplicit checks the implicit tag and hands the content to the subclass's decodeContent.
 * Tag-changing methods return new instances through the subclass's copyWith, and all fields are
 * final, so a descriptor never changes once built. Container queries throw unless a subclass
 * overrides them.
 */
package com.rsa.sslj.handshake;

import java.io.IOException;

public abstract class TaggedType {
	private final int explicitTag;
	private final int implicitTag;
	private final int universalTag;
	private final int effectiveTag;
	private final String label;

	TaggedType(int explicitTag, int implicitTag, int universalTag,
			String label) {
		this.explicitTag = explicitTag;
		this.implicitTag = implicitTag;
		this.universalTag = universalTag;
		// The outermost tag on the wire: with explicitTag -1 and implicitTag 4 it is 4; with
		// explicitTag 7 it is 7.
		effectiveTag = this.explicitTag == -1 ? this.implicitTag : this.explicitTag;
		this.label = label;

		// Tag class 0 is the universal class
		if (universalTag != -1 && Asn1Tags.getTagClass(universalTag) != 0)
			throw new IllegalArgumentException("universalTag parameter is not universal class: " + Asn1Tags.describeTag(universalTag));
	}

	public final int getEffectiveTag() {
		return effectiveTag;
	}

	abstract TaggedType copyWith(int explicitTag, int implicitTag,
			String label);

	public final TaggedType withName(String label) {
		return copyWith(explicitTag, implicitTag, label);
	}

	public Asn1Value decode(Asn1Reader reader) throws IOException {
		if (isExplicit()) {
			if (reader.getIdentifier() != explicitTag)
				throw new Asn1Exception("Unexpected explicit tag");
			// Steps from the explicit wrapper to the element inside it; a wrapper with nothing
			// inside is rejected.
			if (!reader.next())
				throw new Asn1Exception("Invalid BER encoding");
			Asn1Value value = decodeImplicit(reader);
			// A second element inside the explicit wrapper is also rejected, so exactly one inner
			// value is accepted.
			if (reader.next())
				throw new Asn1Exception("Invalid BER encoding");

			return value;
		}

		return decodeImplicit(reader);
	}

	/**
	 * Only an existing Asn1Value whose type has the same class and tags is accepted; any other
	 * object is rejected here.
	 */
	Asn1Value coerce(Object value) {
		if (value == null)
			throw new IllegalArgumentException("The content parameter is null.");
		if (value instanceof Asn1Value) {
			Asn1Value element = (Asn1Value) value;
			if (!hasSameTags(element.getType()))
				throw new Asn1Exception("Value is of incorrect type. (expected: " + this + ", was: " + element.getType() + ")");
			return element;
		}

		throw new Asn1Exception("Cannot construct a Value of type " + this + " from an object " +
				"of class: " + value.getClass());
	}

	Asn1Value fromPrimitiveBytes(byte[] bytes) {
		throw new Asn1Exception("Expecting primitive type but was constructed.");
	}

	boolean matchesTag(int tag) {
		return tag == effectiveTag;
	}

	/**
	 * Ignores the label, so a copy made by withName still matches the original.
	 */
	boolean hasSameTags(TaggedType type) {
		return type.getClass() == getClass() &&
				explicitTag == type.explicitTag &&
				implicitTag == type.implicitTag &&
				universalTag == type.universalTag;
	}

	public int getTagValue() {
		return effectiveTag;
	}

	public int getComponent(String name) {
		throw new Asn1Exception("Not a container type.");
	}

	public final TaggedType withExplicitTag(int explicitTag) {
		// Passing -1 removes the explicit tag; the copy made here always drops the label.
		if (explicitTag != -1 && isExplicit())
			throw new Asn1Exception("Attempt to apply an explicit tag to a type which already has an explicit tag: " + this);
		return copyWith(explicitTag, implicitTag, null);
	}

	Asn1Value decodeImplicit(Asn1Reader reader) throws IOException {
		if (reader.getIdentifier() != implicitTag) {
			throw new Asn1Exception("Implicit tag does not match expected, (expected "
					+ getEffectiveTag() + ", was " + reader.getIdentifier());
		}
		return decodeContent(reader);
	}

	public final int getExplicitTag() {
		return explicitTag;
	}

	// An implicit tag on an explicitly tagged type replaces the outer explicit tag
	public final TaggedType withImplicitTag(int implicitTag) {
		// Example: explicit 7 over implicit 4, given 9, becomes explicit 9 over implicit 4; with
		// no explicit tag, implicit 4 given 9 becomes implicit 9.
		if (explicitTag != -1)
			return copyWith(implicitTag, this.implicitTag, null);
		else
			return copyWith(-1, implicitTag, null);
	}

	abstract Asn1Value decodeContent(Asn1Reader reader) throws IOException;

	public int getComponentTag(int index) {
		throw new Asn1Exception("Not a container type.");
	}

	public final boolean isExplicit() {
		return explicitTag != -1;
	}

	public final int getImplicitTag() {
		return implicitTag;
	}

	public TaggedType getComponentType(int index) {
		throw new Asn1Exception("Not a container type.");
	}

	public boolean equals(Object o) {
		if (o != null) {
			if (o.getClass() == getClass()) {
				TaggedType that = (TaggedType) o;
				return this.explicitTag == that.explicitTag &&
						this.implicitTag == that.implicitTag &&
						this.universalTag == that.universalTag;
			}
		}
		return false;
	}

	public final int getUniversalTag() {
		return universalTag;
	}

	public String getComponentName(int index) {
		throw new Asn1Exception("Not a container type.");
	}

	public final String getLabel() {
		return label;
	}

	public boolean isConstructed() {
		return false;
	}

	/**
	 * Built from the same three tags that equals compares, so equal types share a hash code.
	 */
	public int hashCode() {
		return explicitTag * 17 + implicitTag * 7 + universalTag;
	}

	public int getComponentCount() {
		throw new Asn1Exception("Not a container type.");
	}

	public String getDisplayName() {
		if (label != null) {
			return label;
		} else {
			return toString();
		}
	}

	public String toString() {
		String s = "";
		if (isExplicit()) {
			s += Asn1Tags.describeTag(explicitTag) + " EXPLICIT ";
		}
		// A type with no explicit tag whose implicit tag equals its universal tag prints as an
		// empty string, which getDisplayName returns when there is no label.
		if (implicitTag != universalTag)
			s += Asn1Tags.describeTag(implicitTag) + " IMPLICIT ";
		return s;
	}
}
