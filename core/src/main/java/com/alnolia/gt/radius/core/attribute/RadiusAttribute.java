package com.alnolia.gt.radius.core.attribute;

import java.nio.charset.StandardCharsets;

/**
 * A RADIUS attribute: its type and its raw value.
 */
public class RadiusAttribute {

	private final int attributeType;
	/**
	 * Protected so that subclasses can replace the value. The array is held as given, not copied.
	 */
	protected byte[] attributeData;

	public RadiusAttribute(int type, byte[] data) {
		this.attributeType = type;
		this.attributeData = data;
	}

	public int getAttributeType() {
		return attributeType;
	}

	public byte[] getAttributeData() {
		return attributeData;
	}

	/**
	 * @return the value as UTF-8 text
	 */
	public String getAttributeValue() {
		// Bytes that are not valid UTF-8 become replacement characters instead of raising an
		// error.
		return new String(attributeData, StandardCharsets.UTF_8);
	}
}
