/*
 * Calls GptwrAuthService.auth against a live RADIUS server on loopback and compares the exact
 * string it returns. That string is either the server's reply text or a fixed error string for
 * refused input, a reply without a reply message, a failed response check, or a network failure.
 * Which reply comes back depends on the server's entries for the users bob and noreply.
 */
package com.alnolia.gt.radius.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
    void authLeavesNoSocketOpen() {
        // The first call loads the classes, so only the second one is counted.
        GptwrAuthService.auth(SERVER, PORT, SECRET, "bob", "hello", "5");
        // Counts this process's open file descriptors through the Linux /proc file system, so a
        // socket that a successful call leaves open would raise the count.
        int open = new File("/proc/self/fd").list().length;
        GptwrAuthService.auth(SERVER, PORT, SECRET, "bob", "hello", "5");
        assertEquals(open, new File("/proc/self/fd").list().length);
    }

    @Test
    void invalidInputIsRefused() {
        String invalid = "6007#0#INVALID_INPUT_ERR";
        assertEquals(invalid, GptwrAuthService.auth(SERVER, PORT, SECRET, "", "hello", "5"));
        assertEquals(invalid, GptwrAuthService.auth(SERVER, "port", SECRET, "bob", "hello", "5"));
        assertEquals(invalid, GptwrAuthService.auth(SERVER, PORT, SECRET, "bob", "hello", "0", "5"));
        // A timeout of 61, in the last argument, is refused, just as the zero before the timeout
        // is on the line above.
        assertEquals(invalid, GptwrAuthService.auth(SERVER, PORT, SECRET, "bob", "hello", "61"));
    }

    @Test
    void replyWithoutReplyMessageIsAFormatError() {
        assertEquals("6041#0#ERR_INVALID_RADIUS_FORMAT",
                GptwrAuthService.auth(SERVER, PORT, SECRET, "noreply", "hello", "5"));
    }

    @Test
    void wrongSharedSecretFailsTheResponseCheck() {
        // FreeRADIUS delays its reject by a second, so the timeout is above that.
        assertEquals("6041#0#ERR_INVALID_RESPONSE_RADIUS_FORMAT",
                GptwrAuthService.auth(SERVER, PORT, "wrong-secret", "bob", "hello", "5"));
    }

    @Test
    void portWhereNothingListensIsANetworkFailure() throws Exception {
        int port;
        // Binds a free ephemeral port and closes it at once, so requests sent there get no answer.
        try (DatagramSocket socket = new DatagramSocket()) {
            port = socket.getLocalPort();
        }
        // The whole string is compared, so the result must carry no detail after the error name.
        assertEquals("6040#0#ERR_NETWORK_FAIL",
                GptwrAuthService.auth(SERVER, String.valueOf(port), SECRET, "bob", "hello", "1", "1"));
    }

    @Test
    void infoNamesTheVersion() {
        assertEquals("Grippin Tower SDK for JAVA ver 1.1.0.2", GptwrAuthService.info());
    }
}
