/*
 * Runs GptwrAuthService.auth against a live RADIUS server on loopback and checks the exact string
 * it returns in each case. Success returns the server's reply text, and each failure returns its
 * own error string: refused input, a reply without a reply message, a failed response check, or a
 * network timeout. Which reply comes back depends on the server's entries for the users bob,
 * longpass and noreply.
 */
package com.alnolia.gt.radius.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramSocket;

import org.junit.jupiter.api.Test;

/**
 * Runs the client against the FreeRADIUS that radius/start.sh starts on 127.0.0.1:1812, with the
 * users of radius/users.
 */
class GptwrAuthServiceTest {

	private static final String SERVER = "127.0.0.1";
	private static final String PORT = "1812";
	private static final String SECRET = "testing123";

	@Test
	void authReturnsTheReplyMessage() {
		assertEquals("Hello, bob (no request id)", GptwrAuthService.auth(SERVER, PORT, SECRET, "bob", "hello", "5"));
	}

	@Test
	void requestIdIsSentAsAttribute32() {
		assertEquals("Hello, bob (request-7)",
				GptwrAuthService.auth(SERVER, PORT, SECRET, "bob", "hello", "1", "5", "request-7"));
	}

	@Test
	void passwordLongerThan16BytesIsAccepted() {
		// At 32 bytes, the password is longer than one 16-byte block.
		assertEquals("Hello, longpass, long password accepted", GptwrAuthService.auth(SERVER, PORT, SECRET,
				"longpass", "a password of more than 16 bytes", "5"));
	}

	@Test
	void invalidInputIsRefused() {
		String invalid = "6007#0#INVALID_INPUT_ERR";
		// Each call breaks one input: an empty user name, a port that is not a number, and a zero
		// in the argument before the timeout.
		assertEquals(invalid, GptwrAuthService.auth(SERVER, PORT, SECRET, "", "hello", "5"));
		assertEquals(invalid, GptwrAuthService.auth(SERVER, "port", SECRET, "bob", "hello", "5"));
		assertEquals(invalid, GptwrAuthService.auth(SERVER, PORT, SECRET, "bob", "hello", "0", "5"));
	}

	@Test
	void replyWithoutReplyMessageIsAFormatError() {
		assertEquals("6041#0#ERR_INVALID_RADIUS_FORMAT",
				GptwrAuthService.auth(SERVER, PORT, SECRET, "noreply", "hello", "5"));
	}

	@Test
	void replyWithoutReplyMessageLeavesNoSocketOpen() {
		// The first call loads the classes, so only the second one is counted.
		GptwrAuthService.auth(SERVER, PORT, SECRET, "noreply", "hello", "5");
		// Counts this process's open file descriptors through the Linux /proc file system, so a
		// socket left open by the second call would raise the count by one.
		int open = new File("/proc/self/fd").list().length;
		GptwrAuthService.auth(SERVER, PORT, SECRET, "noreply", "hello", "5");
		assertEquals(open, new File("/proc/self/fd").list().length);
	}

	@Test
	void wrongSharedSecretFailsTheResponseCheck() {
		// FreeRADIUS delays its reject by a second, so the timeout is above that.
		assertEquals("6041#0#ERR_INVALID_RESPONSE_RADIUS_FORMAT",
				GptwrAuthService.auth(SERVER, PORT, "wrong-secret", "bob", "hello", "5"));
	}

	@Test
	void portWhereNothingListensTimesOut() throws Exception {
		int port;
		// Binds a free ephemeral port and closes it at once, so the port is known and nothing
		// listens on it when auth sends there.
		try (DatagramSocket socket = new DatagramSocket()) {
			port = socket.getLocalPort();
		}
		String result = GptwrAuthService.auth(SERVER, String.valueOf(port), SECRET, "bob", "hello", "1", "1");
		// Only the prefix is checked, because text may follow the exception's class name. Passing
		// the result as the message shows the whole string if the check fails.
		assertTrue(result.startsWith("6040#0#ERR_NETWORK_FAIL(java.net.SocketTimeoutException"), result);
	}

	@Test
	void infoNamesTheVersion() {
		assertEquals("Grippin Tower SDK for JAVA ver 3.0.0.1", GptwrAuthService.info());
	}
}
