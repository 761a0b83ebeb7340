/*
 * Tests SecureProxySocket as a client of local test servers: plain TCP line traffic, single-line
 * requests, reconnects, TLS over two engines, STARTTLS and back, certificate pinning, wrapping an
 * already connected socket, property access and timeouts. Two servers are started once for the
 * whole class and their ports are kept in static fields. Each test gets its own Events instance,
 * and the socket reports connect, data, status and disconnect events into its log as strings.
 * Tests wait on those strings with await instead of sleeping.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SecureProxySocketTest {

    /**
     * Port of the server started without the flag; it is used for plain, STARTTLS and proxy-free
     * tests.
     */
    static int plainPort;
    /**
     * Port of the server started with the flag, which the TLS tests connect to.
     */
    static int tlsPort;
    /**
     * JUnit builds a new test instance per test method, so each test starts with an empty event
     * log.
     */
    Peers.Events events = new Peers.Events();

    @BeforeAll
    static void servers(@TempDir Path dir) throws Exception {
        Peers.makeKey(dir);
        plainPort = Peers.serve(s -> Peers.lines(s, false));
        tlsPort = Peers.serve(s -> Peers.lines(s, true));
    }

    /**
     * Every socket reports into this test's events and gets Timeout=10 through the Name=Value form
     * of config.
     */
    SecureProxySocket socket() {
        SecureProxySocket s = new SecureProxySocket(events, null);
        s.config("Timeout=10");
        return s;
    }

    @Test
    void plainTcpClient() throws Exception {
        SecureProxySocket s = socket();
        s.setSendBuffer(Peers.CRLF);
        s.connect("127.0.0.1", plainPort);
        assertTrue(s.isConnected());
        // A successful connect logs code 0 with OK.
        assertEquals("connected 0 OK", events.log.stream().filter(e -> e.startsWith("connected")).findFirst().get());
        s.sendLine("hello");
        events.await("data hello eol");
        // One line split over two sends, with CR in the first and LF in the second, must still
        // arrive as the single line split.
        s.sendData("split\r".getBytes());
        s.sendData("\nline\r\n".getBytes());
        // Waiting on the later line first ensures the split line has already been logged before
        // the contains check.
        events.await("data line eol");
        assertTrue(events.log.contains("data split eol"));
        // In single-line mode request returns the next received line, decoded as UTF-8.
        s.setSingleLineMode(true);
        s.sendLine("abc");
        assertEquals("abc", s.request(0, "UTF-8"));
        s.disconnect();
        assertTrue(s.isClosed());
        events.await("disconnected 0 OK");
        // Data handed on once the connection is closed is dropped, not waited on.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> s.onDataReceived("late".getBytes(), true));

        // Binding port 0 and closing it leaves a port with no listener, so the connect below is
        // refused with 10061 and a failed connected event.
        int closedPort;
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        assertEquals(10061, assertThrows(ApiException.class, () -> s.connect("127.0.0.1", closedPort)).getCode());
        assertFalse(s.isConnected());
        events.await("connected 10061");
    }

    @Test
    void reconnectDropsTheClosedConnectionsUnreadData() throws Exception {
        SecureProxySocket s = socket();
        s.config("Timeout=5");
        s.setSingleLineMode(true);
        s.connect("127.0.0.1", plainPort);
        // Both lines are echoed, but request takes only the first; waitFor makes sure the second
        // is sitting unread before the disconnect.
        s.sendLine("echo first");
        s.sendLine("echo second");
        assertEquals("echo first", s.request(0, "UTF-8"));
        Peers.waitFor(() -> s._socket.getBytesAvailable() > 0, "echo second unread");
        s.disconnect();
        // The reconnect must not hang on the old unread data, and the next request must return the
        // new echo, not echo second.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> s.connect("127.0.0.1", plainPort));
        s.sendLine("echo third");
        assertEquals("echo third", s.request(0, "UTF-8"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"Internal", "SunJSSE"})
    void tlsOnBothEngines(String engine) throws Exception {
        SecureProxySocket s = socket();
        s.setSslProvider(engine);
        s.setSendBuffer(Peers.CRLF);
        // Each engine is paired with its own operation mode, 0 or 1.
        s.setOperationMode(engine.equals("Internal") ? 0 : 1);
        s.setAcceptAnyServerCert(true);
        s.setAlpnExtension("x");
        // Pinning one cipher suite fixes the negotiated values checked below: TLSv1.2, AES,
        // 128-bit key, ECDHE.
        s.config("SSLEnabledCipherSuites=TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        s.connect("localhost", tlsPort);
        assertTrue(s.isConnected());
        assertTrue(events.log.contains("status SSL handshake complete."));
        assertArrayEquals(Peers.serverCert, s.getPeerCertificate().getEncoded());
        assertEquals("TLSv1.2", s.config("SSLNegotiatedVersion"));
        assertEquals("AES 128 ECDHE", s.config("SSLNegotiatedCipher") + " " + s.config("SSLNegotiatedKeySize") + " " + s.config("SSLNegotiatedKeyExchange"));
        // The offered ALPN value x is the one reported as selected.
        assertEquals("x", s.getSelectedProtocol());
        s.sendLine("over tls");
        events.await("data over tls eol");
        s.disconnect();

        s.config("SSLEnabledCipherSuites=*");
        s.config("SSLEnabledProtocols=16320");
        // Mode 3 with the plain server: the connection starts unencrypted and startSsl upgrades it
        // after the server answers OK to STARTTLS.
        s.setOperationMode(3);
        s.connect("localhost", plainPort);
        s.sendLine("STARTTLS");
        events.await("data OK eol");
        s.startSsl();
        assertEquals("TLSv1.3", s.config("SSLNegotiatedVersion"));
        s.sendLine("secret");
        events.await("data secret eol");
        // Clearing the log keeps the earlier data OK entry from satisfying the next await.
        events.log.clear();
        s.sendLine("PLAIN");
        events.await("data OK eol");
        // After the server acknowledges PLAIN, resetSslSocket returns to unencrypted traffic on
        // the same connection.
        s.resetSslSocket();
        s.sendLine("plain again");
        events.await("data plain again eol");
        s.disconnect();

        // A pinned certificate is accepted; without it or accept-any the connection is refused.
        s.setAcceptAnyServerCert(false);
        s.setOperationMode(1);
        // The server's own certificate is passed in, so this connect succeeds with accept-any off.
        s.setClientCert(new Certificate(Peers.serverCert));
        s.connect("localhost", tlsPort);
        assertTrue(s.isConnected());
        s.disconnect();
        events.log.clear();
        s.setClientCert(null);
        // With neither the certificate nor accept-any, the connect fails with code 280 and the
        // socket stays unconnected.
        assertEquals(280, assertThrows(ApiException.class, () -> s.connect("localhost", tlsPort)).getCode());
        assertFalse(s.isConnected());
    }

    @Test
    void wrapsAConnectedSocket() throws Exception {
        Socket plain = new Socket("127.0.0.1", plainPort);
        // Remote host and port are taken from the wrapped socket before attach; attach then raises
        // the connected event.
        SecureProxySocket s = new SecureProxySocket(events, plain, null);
        assertEquals("127.0.0.1:" + plainPort, s.getRemoteHost() + ":" + s.getRemotePort());
        s.setSendBuffer(Peers.CRLF);
        s.attach(plain);
        events.await("connected 0 OK");
        s.sendLine("wrapped");
        events.await("data wrapped eol");
    }

    @Test
    void propertiesAndTimeouts() throws Exception {
        SecureProxySocket s = socket();
        assertEquals("4032", s.config("SSLEnabledProtocols"));
        // Setting through config returns an empty string, and reading the name back returns the
        // value exactly as written.
        for (String set : new String[] {"FirewallType=3", "MaxLineLength=100", "TcpNoDelay=true", "LingerTime=5", "Linger=true", "KeepAliveTime=30000"}) {
            assertEquals("", s.config(set));
            assertEquals(set.substring(set.indexOf('=') + 1), s.config(set.substring(0, set.indexOf('='))));
        }
        // An unknown property name fails with code 201.
        assertEquals(201, assertThrows(ApiException.class, () -> s.config("NoSuchProperty")).getCode());
        // The loop left FirewallType at 3; resetting it to 0 makes this connect go straight to the
        // server.
        s.config("FirewallType=0");
        s.setIdleTimeout(1);
        s.connect("127.0.0.1", plainPort);
        // TcpNoDelay and LingerTime from the loop are applied to the underlying Java socket on
        // connect.
        assertEquals(true, s._socket.getSocket().getOption(java.net.StandardSocketOptions.TCP_NODELAY));
        assertEquals(5, s._socket.getSocket().getOption(java.net.StandardSocketOptions.SO_LINGER));
        long start = System.currentTimeMillis();
        // Nothing comes: the idle limit closes the connection under the waiting read.
        assertThrows(ApiException.class, () -> s.request(0, null));
        // The idle limit of 1 closes the socket, so at least 1000 ms must have passed.
        assertTrue(s.isClosed() && System.currentTimeMillis() - start >= 1000);

        // The connection timeout bounds a connect whose proxy never answers.
        SecureProxySocket t = new SecureProxySocket(events, null);
        t.setConnectionTimeout(1);
        t.config("FirewallType=3");
        t.config("FirewallHost=127.0.0.1");
        // This server reads and discards everything and never replies, so the connect through it
        // can only end by timeout.
        t.config("FirewallPort=" + Peers.serve(c -> c.getInputStream().transferTo(OutputStream.nullOutputStream())));
        start = System.currentTimeMillis();
        // The one-second connection timeout ends the connect with code 301, well under five
        // seconds.
        assertEquals(301, assertThrows(ApiException.class, () -> t.connect("127.0.0.1", 1)).getCode());
        assertTrue(t.isClosed() && System.currentTimeMillis() - start < 5000);
    }
}
