package com.alnolia.gt.radius.core.packet;

import com.alnolia.gt.radius.core.attribute.RadiusAttribute;
import com.alnolia.gt.radius.core.attribute.StringAttribute;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An Access-Request (code 1) for a user name and password.
 */
public class AccessRequest extends RadiusPackt {

	public static final int ACCESS_REQUEST = 1;
	public static final int USER_NAME = 1;
	public static final int USER_PASSWORD = 2;

	private final String userName;
	private final String userPassword;
	/**
	 * Stays null until set, and then no User-Password is sent.
	 */
	private String authProtocol;

	public AccessRequest(String userName, String userPassword) {
		super(ACCESS_REQUEST);
		this.userName = userName;
		this.userPassword = userPassword;
	}

	/**
	 * @param authProtocol
	 *            "pap" sends the password as User-Password
	 */
	public void setAuthProtocol(String authProtocol) {
		this.authProtocol = authProtocol;
	}

	/**
	 * Encodes the request: User-Name, the attributes of its list, then with PAP the User-Password.
	 * 
	 * @param authenticator
	 *            the 16-byte Request Authenticator
	 */
	public byte[] encodeRequest(int identifier, byte[] authenticator, String sharedSecret) {
		List<RadiusAttribute> packetAttributes = new ArrayList<RadiusAttribute>();
		// User-Name always comes first, ahead of every attribute of the list.
		packetAttributes.add(new StringAttribute(USER_NAME, userName));
		packetAttributes.addAll(getAttributes());
		if ("pap".equals(authProtocol)) {
			// The password must be hidden with the same authenticator that goes into the header,
			// or the server cannot recover it.
			packetAttributes.add(new RadiusAttribute(USER_PASSWORD, encodePapPassword(authenticator, sharedSecret)));
		}
		return encodePacket(identifier, authenticator, packetAttributes);
	}

	/**
	 * Pads the password with zero bytes to a multiple of 16, then XORs each 16-byte block with
	 * MD5(secret + previous cipher block), the first one with MD5(secret + Request Authenticator).
	 */
	private byte[] encodePapPassword(byte[] authenticator, String sharedSecret) {
		byte[] password = userPassword.getBytes(StandardCharsets.UTF_8);
		// Rounds up to whole 16-byte blocks and pads with zeros: 20 bytes become 32, 16 stay 16,
		// and an empty password gives no block at all.
		byte[] cipher = Arrays.copyOf(password, (password.length + 15) / 16 * 16);
		byte[] secret = sharedSecret.getBytes(StandardCharsets.UTF_8);
		MessageDigest md5 = md5();
		byte[] previous = authenticator;
		for (int block = 0; block < cipher.length; block += 16) {
			// digest() resets the MD5, so every block's hash starts again from the secret.
			md5.update(secret);
			byte[] hash = md5.digest(previous);
			for (int i = 0; i < 16; i++) {
				cipher[block + i] ^= hash[i];
			}
			// The next block is keyed on this cipher block, not on the plain bytes.
			previous = Arrays.copyOfRange(cipher, block, block + 16);
		}
		return cipher;
	}
}
