package LanlaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SecureProxySocketTest {

    static int plainPort;
    static int tlsPort;
    Peers.Events events = new Peers.Events();

    @BeforeAll
    static void servers(@TempDir Path dir) throws Exception {
        Peers.makeKey(dir);
        plainPort = Peers.serve(s -> Peers.lines(s, false));
        tlsPort = Peers.serve(s -> Peers.lines(s, true));
    }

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
        assertEquals("connected 0 OK", events.log.stream().filter(e -> e.startsWith("connected")).findFirst().get());
        s.sendLine("hello");
        events.await("data hello eol");
        s.sendData("split\r".getBytes());
        s.sendData("\nline\r\n".getBytes());
        events.await("data line eol");
        assertTrue(events.log.contains("data split eol"));
        s.setSingleLineMode(true);
        s.sendLine("abc");
        assertEquals("abc", s.request(0, "UTF-8"));
        s.disconnect();
        assertTrue(s.isClosed());
        events.await("disconnected 0 OK");

        int closedPort;
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        assertEquals(10061, assertThrows(ApiException.class, () -> s.connect("127.0.0.1", closedPort)).getCode());
        assertFalse(s.isConnected());
        events.await("connected 10061");
    }

    @ParameterizedTest
    @ValueSource(strings = {"Internal", "SunJSSE"})
    void tlsOnBothEngines(String engine) throws Exception {
        SecureProxySocket s = socket();
        s.setSslProvider(engine);
        s.setSendBuffer(Peers.CRLF);
        s.setOperationMode(1);
        s.setAcceptAnyServerCert(true);
        s.setAlpnExtension("x");
        s.config("SSLEnabledCipherSuites=TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        s.connect("localhost", tlsPort);
        assertTrue(s.isConnected());
        assertTrue(events.log.contains("status SSL handshake complete."));
        assertArrayEquals(Peers.serverCert, s.getPeerCertificate().getEncoded());
        assertEquals("TLSv1.2", s.config("SSLNegotiatedVersion"));
        assertEquals("AES 128 ECDHE", s.config("SSLNegotiatedCipher") + " " + s.config("SSLNegotiatedKeySize") + " " + s.config("SSLNegotiatedKeyExchange"));
        assertEquals("x", s.getSelectedProtocol());
        s.sendLine("over tls");
        events.await("data over tls eol");
        s.disconnect();

        s.config("SSLEnabledCipherSuites=*");
        s.config("SSLEnabledProtocols=16320");
        s.setOperationMode(3);
        s.connect("localhost", plainPort);
        s.sendLine("STARTTLS");
        events.await("data OK eol");
        s.startSsl();
        assertEquals("TLSv1.3", s.config("SSLNegotiatedVersion"));
        s.sendLine("secret");
        events.await("data secret eol");
        events.log.clear();
        s.sendLine("PLAIN");
        events.await("data OK eol");
        s.resetSslSocket();
        s.sendLine("plain again");
        events.await("data plain again eol");
        s.disconnect();

        // A pinned certificate is accepted; without it or accept-any the connection is refused.
        s.setAcceptAnyServerCert(false);
        s.setOperationMode(1);
        s.setClientCert(new Certificate(Peers.serverCert));
        s.connect("localhost", tlsPort);
        assertTrue(s.isConnected());
        s.disconnect();
        events.log.clear();
        s.setClientCert(null);
        assertEquals(280, assertThrows(ApiException.class, () -> s.connect("localhost", tlsPort)).getCode());
        assertFalse(s.isConnected());
    }
}
