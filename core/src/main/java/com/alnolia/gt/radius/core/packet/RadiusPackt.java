package com.alnolia.gt.radius.core.packet;

import com.alnolia.gt.radius.core.attribute.RadiusAttribute;
import com.alnolia.gt.radius.core.util.RadiusException;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A RADIUS packet (RFC 2865): code, identifier, length, authenticator, then attributes.
 */
public class RadiusPackt {

	// code, identifier, length and authenticator
	public static final int HEADER_LENGTH = 20;

	private final int packetType;
	/**
	 * setAttributes replaces this list without copying it, and getAttributes hands out the same
	 * list.
	 */
	private List<RadiusAttribute> attributes = new ArrayList<RadiusAttribute>();

	public RadiusPackt(int packetType) {
		this.packetType = packetType;
	}

	/**
	 * @param type
	 *            attribute type
	 * 
	 * @return the first attribute of that type, or null when there is none
	 */
	public RadiusAttribute getAttribute(int type) {
		for (RadiusAttribute attribute : attributes) {
			if (attribute.getAttributeType() == type) {
				return attribute;
			}
		}
		return null;
	}

	public List<RadiusAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<RadiusAttribute> attributes) {
		this.attributes = attributes;
	}

	/**
	 * Encodes a packet of this code with the given identifier, authenticator and attributes.
	 */
	protected byte[] encodePacket(int identifier, byte[] authenticator, List<RadiusAttribute> packetAttributes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// write(int) keeps only the low 8 bits, so the code and the identifier must lie in 0..255.
		out.write(packetType);
		out.write(identifier);
		// the length is filled in below
		out.write(0);
		out.write(0);
		out.write(authenticator, 0, authenticator.length);
		for (RadiusAttribute attribute : packetAttributes) {
			byte[] data = attribute.getAttributeData();
			out.write(attribute.getAttributeType());
			// A single byte holds type, length and value together, so a value may hold at most 253
			// bytes.
			out.write(data.length + 2);
			out.write(data, 0, data.length);
		}
		byte[] packet = out.toByteArray();
		// The length is big-endian and covers the whole packet. For example, a 20-byte header plus
		// one 3-byte value gives 20 + 2 + 3 = 25.
		packet[2] = (byte) (packet.length >> 8);
		packet[3] = (byte) packet.length;
		return packet;
	}

	/**
	 * Decodes the attributes of a packet whose header has been checked.
	 * 
	 * @throws RadiusException
	 *             when an attribute's length does not fit the packet
	 */
	public static RadiusPackt decodePacket(byte[] data, int length) throws RadiusException {
		// Attributes are read only up to the given length, so any bytes after it are ignored.
		RadiusPackt packet = new RadiusPackt(data[0] & 0xff);
		int offset = HEADER_LENGTH;
		while (offset < length) {
			// A lone trailing byte has no length byte. Taking its length as 0 makes it fail the
			// check below.
			int attributeLength = offset + 1 < length ? data[offset + 1] & 0xff : 0;
			// A length below 2 would never move the offset on, and one past the end would read
			// beyond the packet.
			if (attributeLength < 2 || offset + attributeLength > length) {
				throw new RadiusException("malformed attribute at offset " + offset);
			}
			packet.attributes.add(new RadiusAttribute(data[offset] & 0xff,
					Arrays.copyOfRange(data, offset + 2, offset + attributeLength)));
			offset += attributeLength;
		}
		return packet;
	}

	/**
	 * @return a new MD5 digest, which every Java platform has
	 */
	public static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
