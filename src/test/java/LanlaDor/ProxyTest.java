/*
 * Starts squid, dante, microsocks and an in-process Kerby KDC on loopback once per class, each on
 * a port from freePort, plus a Peers line echo server, and routes SecureProxySocket connections
 * through them to that echo server. echoThrough is the common path: connect, check the firewall
 * status event, send a line and wait for its echo. HTTP CONNECT checks count tunnels in squid's
 * access log, SOCKS checks record the client's bytes through a relay, and cases the real proxies
 * never produce come from scripted Peers.serve proxies.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Proxies through Debian's squid (HTTP CONNECT) and dante (SOCKS), started here on loopback. */
class ProxyTest {

    /**
     * Shared work directory for configs, logs and the keytab, which the proxies' unprivileged
     * users must reach.
     */
    static Path dir;
    static int echoPort;
    static int squidPort;
    static int dantePort;
    static int microsocksPort;
    static Process squid;
    static Process dante;
    static Process microsocks;
    static SimpleKdcServer kdc;
    /**
     * JUnit makes a new instance for each test method, so each test starts with its own empty
     * Events; echoThrough also clears the log.
     */
    Peers.Events events = new Peers.Events();

    static int freePort() throws IOException {
        // Binds an ephemeral port and closes it again, so the number is free at that moment for a
        // proxy or the KDC to take.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String run(String... command) throws Exception {
        // Merging stderr and reading all output before waitFor keeps a chatty command from
        // blocking on a full pipe; the output becomes the failure message if the exit code is not
        // 0.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    static Process start(int port, Map<String, String> env, String... command) throws Exception {
        // Output goes to a file named after the port with .out in dir, for inspection when a start
        // fails.
        ProcessBuilder b = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve(port + ".out").toFile());
        b.environment().putAll(env);
        Process p = b.start();
        // Returns only once the port accepts a TCP connection, or fails after waitFor's 15 s
        // naming the command and port.
        Peers.waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, command[0] + " on " + port);
        return p;
    }

    /** Files the proxies' unprivileged users read and write. */
    static Path write(String name, String text) throws IOException {
        Path p = Files.writeString(dir.resolve(name), text);
        // Set after writing, since permissions given at creation are narrowed by the process
        // umask.
        Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rw-rw-rw-"));
        return p;
    }

    @BeforeAll
    static void start() throws Exception {
        // The permissions passed at creation are narrowed by the umask, so the next call sets them
        // again explicitly.
        dir = Files.createTempDirectory("proxies", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxrwxrwx")));
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
        // The plain echo server is the target of every tunnel in these tests.
        echoPort = Peers.serve(s -> Peers.lines(s, false));
        squidPort = freePort();
        // The Basic helper reads an htpasswd line whose hash openssl makes; the digest file holds
        // the plain pair for the Digest helper.
        write("htpasswd", "u1:" + run("openssl", "passwd", "-apr1", "p1") + "\n");
        write("digest", "u1:p1\n");
        // Created empty and world-writable before squid starts, so squid's unprivileged user can
        // append to it and tunnels() can read it.
        write("access.log", "");
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir.toFile());
        kdc.setKdcRealm("EXAMPLE.COM");
        kdc.setAllowUdp(true);
        // UDP and TCP share one port number taken from freePort.
        int kdcPort = freePort();
        kdc.setKdcTcpPort(kdcPort);
        kdc.setKdcUdpPort(kdcPort);
        kdc.init();
        kdc.start();
        // The client principal matches the user and password that socket() configures, and
        // HTTP/localhost is the service whose keytab squid's Negotiate helper gets with -k.
        kdc.createPrincipal("u1@EXAMPLE.COM", "p1");
        kdc.createPrincipal("HTTP/localhost@EXAMPLE.COM", "k1");
        kdc.exportPrincipal("HTTP/localhost@EXAMPLE.COM", dir.resolve("http.keytab").toFile());

        // The auth schemes are declared before the acl that requires proxy authentication, and
        // only requests matching that acl are allowed.
        Path conf = write("squid.conf", "http_port 127.0.0.1:" + squidPort + "\npid_filename " + dir + "/squid.pid\naccess_log stdio:" + dir
                + "/access.log\ncache_log " + dir + "/cache.log\ncache deny all\nshutdown_lifetime 0 seconds\n"
                + "auth_param negotiate program /usr/lib/squid/negotiate_kerberos_auth -s GSS_C_NO_NAME -k " + dir + "/http.keytab\n"
                + "auth_param ntlm program /usr/lib/squid/ntlm_fake_auth\n"
                + "auth_param digest program /usr/lib/squid/digest_file_auth " + dir + "/digest\nauth_param digest realm t\n"
                + "auth_param basic program /usr/lib/squid/basic_ncsa_auth " + dir + "/htpasswd\n"
                + "acl a proxy_auth REQUIRED\nhttp_access allow a\nhttp_access deny all\n");
        // -N keeps squid in the foreground, so destroy() in stop() ends it.
        squid = start(squidPort, Map.of("KRB5RCACHETYPE", "none"), "/usr/sbin/squid", "-N", "-f", conf.toString());
        dantePort = freePort();
        // dante asks for no authentication and passes any loopback client to any destination.
        conf = write("danted.conf", "logoutput: " + dir + "/danted.log\ninternal: 127.0.0.1 port = " + dantePort
                + "\nexternal: 127.0.0.1\nsocksmethod: none\nclientmethod: none\nuser.privileged: root\nuser.unprivileged: nobody\n"
                + "client pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }\nsocks pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }\n");
        dante = start(dantePort, Map.of(), "/usr/sbin/danted", "-N", "1", "-f", conf.toString());
        microsocksPort = freePort();
        // microsocks requires the same user and password that squid accepts.
        microsocks = start(microsocksPort, Map.of(), "microsocks", "-i", "127.0.0.1", "-p", "" + microsocksPort, "-u", "u1", "-P", "p1");
    }

    @AfterAll
    static void stop() {
        // Processes are killed without waiting for them; a KDC stop failure is ignored.
        squid.destroy();
        dante.destroy();
        microsocks.destroy();
        try {
            kdc.stop();
        } catch (KrbException e) {
            // Stopped with the JVM.
        }
    }

    /** Forwards connections to port, recording what the client sent. */
    static int relay(int port, ByteArrayOutputStream sent) throws IOException {
        // Each client gets its own upstream connection to port; a second thread copies replies
        // back while this one copies client bytes upstream and appends them to sent.
        return Peers.serve(client -> {
            try (Socket proxy = new Socket("127.0.0.1", port)) {
                new Thread(() -> {
                    try {
                        proxy.getInputStream().transferTo(client.getOutputStream());
                    } catch (IOException e) {
                        // Closed.
                    }
                }).start();
                byte[] buf = new byte[4096];
                // The loop ends at end of stream; leaving the try then closes proxy, which also
                // ends the reply thread's copy.
                for (int n; (n = client.getInputStream().read(buf)) > 0; proxy.getOutputStream().write(buf, 0, n)) {
                    // sent is locked because socks() reads it from the test thread while this
                    // thread may still append.
                    synchronized (sent) {
                        sent.write(buf, 0, n);
                    }
                }
            }
        });
    }

    /** Connects through a recording relay to a SOCKS proxy and returns the bytes sent before the tunnel data. */
    String socks(int type, int proxyPort, String user, String target) throws IOException {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        SecureProxySocket s = socket(type, user, "p1");
        // The relay's port replaces the proxy's port, so every byte the client sends passes
        // through sent.
        s.config("FirewallPort=" + relay(proxyPort, sent));
        echoThrough(s, target, echoPort);
        synchronized (sent) {
            String hex = StringUtil.toHex(sent.toByteArray());
            // Cuts the hex at the first appearance of the echoed line's hex, leaving only the
            // handshake bytes; a recording of "0102" followed by hex of "through" yields "0102".
            return hex.substring(0, hex.indexOf(StringUtil.toHex("through".getBytes())));
        }
    }

    SecureProxySocket socket(int type, String user, String password) {
        // Each socket reports to this test's Events.
        SecureProxySocket s = new SecureProxySocket(events, null);
        s.config("Timeout=10");
        s.setSendBuffer(Peers.CRLF);
        s.config("FirewallType=" + type);
        s.config("FirewallHost=127.0.0.1");
        // squid is the default proxy; tests replace FirewallPort for relays and scripted proxies.
        s.config("FirewallPort=" + squidPort);
        s.config("FirewallUser=" + user);
        s.config("FirewallPassword=" + password);
        return s;
    }

    void echoThrough(SecureProxySocket s, String host, int port) {
        // Clearing first means await and contains see only this connection's events.
        events.log.clear();
        s.connect(host, port);
        // The log is the failure message, so a failed connect shows the events that led to it.
        assertTrue(s.isConnected(), events.log.toString());
        assertTrue(events.log.contains("status Firewall connection complete."));
        s.sendLine("through");
        // The echo shows the tunnel carries data both ways.
        events.await("data through eol");
        s.disconnect();
    }

    static long tunnels() {
        try {
            // Counts squid log lines for established CONNECT tunnels by u1, with or without the
            // realm suffix. On a read error it returns -1, which never equals an expected count,
            // so waitFor keeps polling until it fails.
            return Files.readString(dir.resolve("access.log")).lines().filter(l -> l.contains("TUNNEL/200") && l.matches(".* u1(@EXAMPLE.COM)? .*")).count();
        } catch (IOException e) {
            return -1;
        }
    }

    @Test
    void httpConnectAuthSchemes() throws Exception {
        for (int type : new int[] {1, 8, 4}) {
            echoThrough(socket(type, "u1", "p1"), "127.0.0.1", echoPort);
        }
        // Negotiate: a Kerberos ticket for HTTP/localhost from the KDC above, through the JDK's krb5.conf that it wrote.
        SecureProxySocket s = socket(5, "u1", "p1");
        echoThrough(s, "localhost", echoPort);
        assertTrue(s.config("NegotiateLog").contains("service HTTP@localhost"));
        // Polled, since squid's log line may trail the client's disconnect; the four are the three
        // types above plus the Negotiate connection.
        Peers.waitFor(() -> tunnels() == 4, "4 tunnels of u1 in squid's log");

        // A wrong password ends in squid's 407, which connect reports as an ApiException carrying
        // the status line.
        ApiException e = assertThrows(ApiException.class, () -> socket(1, "u1", "wrong").connect("127.0.0.1", echoPort));
        assertEquals("Firewall error. HTTP/1.1 407 Proxy Authentication Required.", e.getMessage());
        // Any status but 2xx fails at once: squid answers 503 for a closed port.
        int closed = freePort();
        e = assertThrows(ApiException.class, () -> socket(1, "u1", "p1").connect("127.0.0.1", closed));
        assertEquals("Firewall error. HTTP/1.1 503 Service Unavailable.", e.getMessage());
        // A proxy that drops the connection unanswered fails the connect too.
        SecureProxySocket dropped = socket(1, "u1", "p1");
        dropped.config("FirewallPort=" + Peers.serve(c -> {
            // Reads request headers up to the blank line, then returns unanswered, so serve closes
            // the socket; if the client closes first, readLine's null throws and serve swallows
            // it.
            while (!Peers.readLine(c.getInputStream()).isEmpty()) {
            }
        }));
        assertEquals(32000, assertThrows(ApiException.class, () -> dropped.connect("127.0.0.1", echoPort)).getCode());

        // NTLM through a relay that puts a Basic challenge before squid's NTLM one.
        s = socket(4, "u1", "p1");
        s.config("FirewallPort=" + Peers.serve(c -> {
            try (Socket proxy = new Socket("127.0.0.1", squidPort)) {
                new Thread(() -> {
                    try {
                        // When the client stops sending, squid's output side is shut down so squid
                        // sees the end of the request stream.
                        c.getInputStream().transferTo(proxy.getOutputStream());
                        proxy.shutdownOutput();
                    } catch (IOException x) {
                        // Closed.
                    }
                }).start();
                InputStream in = proxy.getInputStream();
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                for (int b; (b = in.read()) >= 0; ) {
                    line.write(b);
                    // Bytes accumulate until a newline or until nothing more is buffered, so
                    // header lines are examined whole while a body or partial line still reaches
                    // the client without waiting for a newline.
                    if (b != '\n' && in.available() > 0) continue;
                    // The Basic header is written just before squid's NTLM header, so NTLM must
                    // still be chosen when it is not the first scheme offered.
                    if (line.toString().startsWith("Proxy-Authenticate: NTLM ")) c.getOutputStream().write("Proxy-Authenticate: Basic realm=\"t\"\r\n".getBytes());
                    line.writeTo(c.getOutputStream());
                    line.reset();
                }
            }
        }));
        echoThrough(s, "127.0.0.1", echoPort);
        // Five tunnels: the four above plus this NTLM one, which reaches squid through the relay.
        Peers.waitFor(() -> tunnels() == 5, "the NTLM tunnel in squid's log");

        // Digest: a 407 with an empty body (squid's has a body) from a scripted proxy, which then echoes.
        s = socket(8, "u1", "p1");
        s.config("FirewallPort=" + Peers.serve(c -> {
            InputStream in = c.getInputStream();
            // Skips the first request's headers up to the blank line.
            while (!Peers.readLine(in).isEmpty()) {
            }
            // Content-Length: 0 means no body follows, so the client reads only the headers before
            // sending its Digest answer on the same connection.
            c.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Digest realm=\"t\", nonce=\"n\"\r\nContent-Length: 0\r\n\r\n".getBytes());
            String auth = "";
            // Reads the second request and keeps only a Digest Proxy-Authorization line for u1;
            // without one the proxy closes.
            for (String l; !(l = Peers.readLine(in)).isEmpty(); ) {
                if (l.startsWith("Proxy-Authorization: Digest username=\"u1\"")) auth = l;
            }
            if (auth.isEmpty()) return;
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            // After the 200 the scripted proxy is the echo server itself, so squid logs no tunnel
            // for this one.
            Peers.lines(c, false);
        }));
        echoThrough(s, "127.0.0.1", echoPort);
    }

    @Test
    void socks() throws Exception {
        // The echo port as four hex digits, as it appears in the request bytes; port 5000 gives
        // 1388.
        String port = String.format("%04X", echoPort);
        // Each expected string is the hex of all bytes the client sent before the echoed line.
        assertEquals("0401" + port + "7F000001" + "753100", socks(2, dantePort, "u1", "localhost"));
        assertEquals("050200020102753102703105010001" + "7F000001" + port, socks(3, microsocksPort, "u1", "127.0.0.1"));
        assertEquals("05020002050100030" + "96C6F63616C686F7374" + port, socks(3, dantePort, "", "localhost"));
        // dante has no SOCKS4a: it takes 0.0.0.1 for the address and refuses.
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        SecureProxySocket s = socket(10, "u1", "p1");
        s.config("FirewallPort=" + relay(dantePort, sent));
        assertEquals("Firewall error. 91: Request rejected or failed..", assertThrows(ApiException.class, () -> s.connect("localhost", echoPort)).getMessage());
        // The recording holds the whole request, since the connect fails before any tunnel data.
        assertEquals("0401" + port + "00000001" + "753100" + "6C6F63616C686F737400", StringUtil.toHex(sent.toByteArray()));
    }

    static byte[] bindReply(int port) {
        // The port goes in the last two bytes, high byte first: port 40000 gives 156 then 64.
        return new byte[] {5, 0, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port};
    }

    @Test
    void socks5Bind() throws Exception {
        SecureProxySocket s = socket(3, "", "");
        // With FirewallListener set, connect is checked to report the proxy's first reply as the
        // local address and its second as the remote one.
        s.config("FirewallListener=true");
        s.config("FirewallPort=" + dantePort);
        // dante refuses the request's empty address name; the two replies come from a scripted proxy.
        assertEquals("Firewall error.4: Host unreachable..", assertThrows(ApiException.class, () -> s.connect("127.0.0.1", 1)).getMessage());
        // Slots the scripted proxy fills for the asserts: the listener's port, the peer's port and
        // the request hex.
        int[] ports = new int[2];
        String[] request = new String[1];
        s.config("FirewallPort=" + Peers.serve(c -> {
            DataInputStream in = new DataInputStream(c.getInputStream());
            byte[] bytes = new byte[11];
            // Reads 4 bytes, answers {5, 0}, then reads 7 more; together they are the 11 bytes the
            // later assertion compares as 22 hex digits.
            in.readFully(bytes, 0, 4);
            c.getOutputStream().write(new byte[] {5, 0});
            in.readFully(bytes, 4, 7);
            request[0] = StringUtil.toHex(bytes);
            try (ServerSocket listen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                // ports[0] is set before accept blocks, so the peer thread can see it and connect.
                c.getOutputStream().write(bindReply(ports[0] = listen.getLocalPort()));
                Socket peer = listen.accept();
                c.getOutputStream().write(bindReply(ports[1] = peer.getPort()));
                // Everything the peer writes is then forwarded to the client until the peer
                // closes.
                peer.getInputStream().transferTo(c.getOutputStream());
            }
        }));
        new Thread(() -> {
            // Waits for the first reply's port, then connects as the peer.
            Peers.waitFor(() -> ports[0] > 0, "bind reply");
            try {
                // Left open, so the tunnel stays up while the test looks at it.
                new Socket("127.0.0.1", ports[0]).getOutputStream().write("from peer\r\n".getBytes());
            } catch (IOException e) {
                fail(e);
            }
        }).start();
        // Returns after both replies, with the peer already connected.
        s.connect("127.0.0.1", 1);
        assertEquals("0502000205020003000000", request[0]);
        assertEquals("127.0.0.1:" + ports[0], s.getLocalHost() + ":" + s.getLocalPort());
        assertEquals("127.0.0.1:" + ports[1], s.getRemoteHost() + ":" + s.getRemotePort());
        events.await("data from peer eol");
    }

    @Test
    void autoDetectExceptionsAndTlsThroughProxy(@TempDir Path keys) throws Exception {
        // The key is made once per JVM, so a later call with another @TempDir keeps the first
        // store.
        Peers.makeKey(keys);
        // TLS starts right after accept, with no STARTTLS exchange.
        int tlsPort = Peers.serve(c -> Peers.lines(c, true));
        SecureProxySocket s = socket(0, "u1", "p1");
        s.config("FirewallAutoDetect=true");
        s.setOperationMode(1);
        s.setAcceptAnyServerCert(true);
        // Counted first, since earlier tests may already have added tunnels.
        long before = tunnels();
        ProxySelector saved = ProxySelector.getDefault();
        // The default selector is global to the JVM, so it is restored in finally even when the
        // connect fails.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", squidPort)));
        try {
            echoThrough(s, "localhost", tlsPort);
        } finally {
            ProxySelector.setDefault(saved);
        }
        // Auto-detection through squid leaves FirewallType set to 1.
        assertEquals("1", s.config("FirewallType"));
        assertTrue(events.log.contains("status SSL handshake complete."));
        Peers.waitFor(() -> tunnels() == before + 1, "the tunnel in squid's log");
        // The pattern matches localhost, so this connect goes direct: no firewall status event
        // appears.
        s.setProxyExceptions("*host");
        events.log.clear();
        s.connect("localhost", tlsPort);
        assertTrue(s.isConnected());
        assertFalse(events.log.contains("status Firewall connection complete."));
    }
}
