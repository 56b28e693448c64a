package com.alnolia.gt.radius.core.util;

import com.alnolia.gt.radius.core.packet.AccessRequest;
import com.alnolia.gt.radius.core.packet.RadiusPackt;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Sends Access-Requests to one RADIUS server over UDP and checks its replies.
 */
public class RadiusClient {

	// largest RADIUS packet (RFC 2865)
	private static final int MAX_PACKET_LENGTH = 4096;
	/**
	 * Shared by all clients. It yields both the Request Authenticator and the identifier.
	 */
	private static final SecureRandom random = new SecureRandom();

	private final String hostName;
	private final String sharedSecret;
	/**
	 * Defaults are port 1812, a single transmission and a 3000 ms wait.
	 */
	private int authPort = 1812;
	private int retryCount = 1;
	private int socketTimeout = 3000;
	private DatagramSocket serverSocket;

	public RadiusClient(String hostName, String sharedSecret) {
		this.hostName = hostName;
		this.sharedSecret = sharedSecret;
	}

	public void setAuthPort(int authPort) {
		this.authPort = authPort;
	}

	/**
	 * @param retryCount
	 *            number of transmissions in all when the reply times out
	 */
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * @param socketTimeout
	 *            milliseconds to wait for each reply
	 */
	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	/**
	 * Sends the request and returns the checked reply: Access-Accept, Access-Reject or
	 * Access-Challenge. After a timeout the same packet is sent again, up to retryCount
	 * transmissions in all; then the SocketTimeoutException is thrown.
	 * 
	 * @throws RadiusException
	 *             when the reply's identifier, length or Response Authenticator is wrong
	 */
	public synchronized RadiusPackt authenticate(AccessRequest request) throws IOException, RadiusException {
		byte[] authenticator = new byte[16];
		random.nextBytes(authenticator);
		// These are new for each call, and every retransmission within the call reuses them
		// unchanged.
		int identifier = random.nextInt(256);
		byte[] data = request.encodeRequest(identifier, authenticator, sharedSecret);
		DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(hostName), authPort);
		// A longer datagram is cut to 4096 bytes and may then fail the length or authenticator
		// check.
		DatagramPacket reply = new DatagramPacket(new byte[MAX_PACKET_LENGTH], MAX_PACKET_LENGTH);
		// Left unconnected, so that a closed port times out instead of raising
		// PortUnreachableException.
		if (serverSocket == null) {
			// The socket is kept across calls until close(). authenticate is synchronized, so
			// calls on one client never share a wait on it.
			serverSocket = new DatagramSocket();
		}
		serverSocket.setSoTimeout(socketTimeout);
		// A retryCount of 0 or less still sends once, since the count is checked only after the
		// first timeout.
		for (int transmission = 1;; transmission++) {
			serverSocket.send(packet);
			try {
				serverSocket.receive(reply);
				// A reply that fails the checks is not retried, because the RadiusException ends
				// the call.
				return checkReply(reply.getData(), reply.getLength(), identifier, authenticator);
			} catch (SocketTimeoutException e) {
				if (transmission >= retryCount) {
					throw e;
				}
			}
		}
	}

	/**
	 * Checks the identifier, the length and the Response Authenticator, MD5(code + identifier +
	 * length + Request Authenticator + attributes + secret), then decodes the reply.
	 */
	private RadiusPackt checkReply(byte[] data, int received, int identifier, byte[] requestAuthenticator)
			throws RadiusException {
		if (received < RadiusPackt.HEADER_LENGTH) {
			throw new RadiusException("reply of " + received + " bytes is too short");
		}
		if ((data[1] & 0xff) != identifier) {
			throw new RadiusException("reply identifier " + (data[1] & 0xff) + " is not " + identifier);
		}
		// Bytes past the declared length, such as padding, are left out of both the hash and the
		// decode.
		int length = (data[2] & 0xff) << 8 | data[3] & 0xff;
		if (length < RadiusPackt.HEADER_LENGTH || length > received) {
			throw new RadiusException("reply length " + length + " does not fit " + received + " bytes");
		}
		MessageDigest md5 = RadiusPackt.md5();
		// Code, identifier and length as received, then the request's authenticator in place of
		// the reply's.
		md5.update(data, 0, 4);
		md5.update(requestAuthenticator);
		md5.update(data, RadiusPackt.HEADER_LENGTH, length - RadiusPackt.HEADER_LENGTH);
		md5.update(sharedSecret.getBytes(StandardCharsets.UTF_8));
		// isEqual takes the same time wherever the two digests first differ.
		if (!MessageDigest.isEqual(md5.digest(), Arrays.copyOfRange(data, 4, RadiusPackt.HEADER_LENGTH))) {
			throw new RadiusException("wrong Response Authenticator: check the shared secret");
		}
		return RadiusPackt.decodePacket(data, length);
	}

	/**
	 * Closes the socket.
	 */
	public void close() {
		// The socket is not set back to null, so the client cannot send again after close().
		if (serverSocket != null) {
			serverSocket.close();
		}
	}
}
