package com.alnolia.gt.radius.core.attribute;

import java.nio.charset.StandardCharsets;

/**
 * An attribute whose value is text, sent as UTF-8.
 */
public class StringAttribute extends RadiusAttribute {

	public StringAttribute(int type, String value) {
		// A null value throws NullPointerException. The byte count, not the character count, sets
		// the attribute's length.
		super(type, value.getBytes(StandardCharsets.UTF_8));
	}

	public void setAttributeValue(String value) {
		attributeData = value.getBytes(StandardCharsets.UTF_8);
	}
}
