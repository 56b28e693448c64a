/*
 * Tests RadiusClient with a loopback UDP socket playing the server, so each case controls exactly
 * what comes back. One case never answers and counts the datagrams the client sent. The other
 * answers with a signed Access-Accept whose identifier can be shifted, to show that the reply
 * checks accept the matching identifier and refuse any other.
 */
package com.alnolia.gt.radius.core.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alnolia.gt.radius.core.packet.AccessRequest;
import com.alnolia.gt.radius.core.packet.RadiusPackt;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ForkJoinPool;

import org.junit.jupiter.api.Test;

/**
 * Runs RadiusClient against a socket of the test's own on loopback.
 */
class RadiusClientTest {

	@Test
	void resendsTheSamePacketUpToRetryCountThenTimesOut() throws Exception {
		// The peer never answers, so its datagrams stay queued in its receive buffer until they
		// are read below.
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			RadiusClient client = client(peer.getLocalPort(), 2);
			// With a retry count of 2 and a 500 ms timeout, the client sends twice and waits about
			// a second in all before rethrowing the timeout.
			assertThrows(SocketTimeoutException.class, () -> client.authenticate(new AccessRequest("bob", "hello")));
			client.close();

			peer.setSoTimeout(200);
			// Two identical datagrams show that the retry reuses the same identifier and
			// authenticator. A third receive timing out shows that no extra copy was sent.
			assertArrayEquals(receive(peer).getData(), receive(peer).getData());
			assertThrows(SocketTimeoutException.class, () -> receive(peer));
		}
	}

	@Test
	void acceptsASignedReplyOnlyForTheRequestIdentifier() throws Exception {
		assertNotNull(authenticateAnsweredWith(0));
		// The reply is correctly signed for its own identifier, so the refusal comes from the
		// identifier check alone.
		assertThrows(RadiusException.class, () -> authenticateAnsweredWith(1));
	}

	/**
	 * Answers the request with an Access-Accept, signed with the shared secret, whose identifier is
	 * the request's plus the given offset.
	 */
	private static RadiusPackt authenticateAnsweredWith(int identifierOffset) throws Exception {
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// Answers on another thread because authenticate blocks. The peer is already bound, so
			// the request queues even if this task starts late.
			ForkJoinPool.commonPool().submit(() -> {
				DatagramPacket request = receive(peer);
				// The first 20 bytes of the request hold the code, identifier, length and Request
				// Authenticator. That leaves the Request Authenticator in bytes 4 to 19, where the
				// MD5 below needs it.
				byte[] reply = Arrays.copyOf(request.getData(), RadiusPackt.HEADER_LENGTH);
				reply[0] = 2;
				// The byte addition wraps, for example 255 plus 1 gives 0, so an offset of 1
				// always yields a different identifier.
				reply[1] += identifierOffset;
				reply[2] = 0;
				reply[3] = RadiusPackt.HEADER_LENGTH;
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(reply);
				// MD5 over code, identifier, length, Request Authenticator and secret gives the
				// Response Authenticator that checkReply recomputes. There are no attributes.
				byte[] signature = md5.digest("testing123".getBytes(StandardCharsets.UTF_8));
				System.arraycopy(signature, 0, reply, 4, 16);
				peer.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
				return null;
			});
			RadiusClient client = client(peer.getLocalPort(), 1);
			try {
				return client.authenticate(new AccessRequest("bob", "hello"));
			} finally {
				client.close();
			}
		}
	}

	private static RadiusClient client(int port, int retryCount) {
		RadiusClient client = new RadiusClient("127.0.0.1", "testing123");
		client.setAuthPort(port);
		client.setRetryCount(retryCount);
		client.setSocketTimeout(500);
		return client;
	}

	/**
	 * Trims the buffer to the bytes received, so comparing getData compares only the packet, not
	 * the rest of the 4096-byte buffer.
	 */
	private static DatagramPacket receive(DatagramSocket socket) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
		socket.receive(packet);
		packet.setData(Arrays.copyOf(packet.getData(), packet.getLength()));
		return packet;
	}
}
