/*
 * Loopback peers for the socket tests: Events turns every callback into one text line in a list
 * that await polls through waitFor, and serve runs a Session on its own thread for each accepted
 * connection. The usual Session is lines, a CRLF line echo that can switch the same TCP connection
 * into TLS and back. Its TLS side uses the SSLContext that makeKey builds once from a keytool key
 * pair, so makeKey must run before any session that calls tls.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/** Test peers on loopback: a line server with TLS (keytool-made key), and an event recorder. */
class Peers {

    /**
     * Line ending written after every reply in lines; the proxy tests also hand it to the client
     * socket as its send buffer.
     */
    static final byte[] CRLF = {'\r', '\n'};

    /** Records a socket's events as text lines. */
    static class Events implements ConnectionEventHandler, SecureEventListener {
        /**
         * A copy-on-write list, so the test thread can stream over it in await while socket
         * threads add lines, without a ConcurrentModificationException.
         */
        final List<String> log = new CopyOnWriteArrayList<>();

        public void onConnected(int code, String description) {
            log.add("connected " + code + " " + description);
        }

        public void onConnectionStatus(String event, int code, String description) {
            // Only the event text is kept, with code and description dropped, so checks such as
            // "status Firewall connection complete." must match that text exactly.
            log.add("status " + event);
        }

        public void onDataIn(byte[] data, boolean eol) {
            // ISO-8859-1 maps each byte to one char, so any bytes give text; for example the bytes
            // of "through" with eol set give "data through eol".
            log.add("data " + new String(data, StandardCharsets.ISO_8859_1) + (eol ? " eol" : ""));
        }

        public void onDisconnected(int code, String description) {
            log.add("disconnected " + code + " " + description);
        }

        public void onError(int code, String description) {
            log.add("error " + code + " " + description);
        }

        public void onReadyToSend() {
            log.add("ready");
        }

        /**
         * The socket's own log lines are not recorded, so they never match an await prefix.
         */
        public void log(String line) {
        }

        public void onAuthChallenge(byte[] cert, String subject, String issuer, String status, boolean[] accept) {
            // Records the subject only and leaves accept as it was passed in.
            log.add("cert " + subject);
        }

        /** Waits until an event starting with prefix has come. */
        void await(String prefix) {
            // Matches by prefix anywhere in the log, so an older matching line also satisfies it;
            // the failure message shows the whole log.
            waitFor(() -> log.stream().anyMatch(e -> e.startsWith(prefix)), prefix + " in " + log);
        }
    }

    static void waitFor(BooleanSupplier condition, String what) {
        // Polls every 20 ms for up to 15 s, about 750 checks; the condition is tested before any
        // sleep, so one already true returns at once, and the deadline is checked only after a
        // false result.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("No " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail(e);
            }
        }
    }

    interface Session {
        void run(Socket socket) throws Exception;
    }

    /** Serves each connection on its own thread until the test JVM ends; returns the port. */
    static int serve(Session session) throws IOException {
        // Port 0 picks a free ephemeral port, bound to loopback only with a backlog of 50; the
        // caller learns the port from the return value.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> {
                        // try (s) closes the accepted socket when the session returns or throws;
                        // the session's exceptions are swallowed so a peer that disconnects does
                        // not fail the test.
                        try (s) {
                            session.run(s);
                        } catch (Exception e) {
                            // The client went away.
                        }
                    }).start();
                } catch (IOException e) {
                    // A failing accept ends the loop and its thread.
                    return;
                }
            }
        });
        // Daemon, so the endless accept loop does not keep the JVM alive after the tests; the
        // ServerSocket is not closed here.
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    /**
     * Set together by makeKey; a non-null serverContext marks that the key already exists.
     */
    static Path keyStore;
    static byte[] serverCert;
    static SSLContext serverContext;

    /** A CN=localhost key made by keytool, once. */
    static synchronized void makeKey(Path dir) throws Exception {
        // Later calls return at once even with another dir, keeping the first store; synchronized
        // keeps parallel callers from running keytool twice.
        if (serverContext != null) return;
        keyStore = dir.resolve("server.p12");
        // Runs keytool from the running JDK's home; inheritIO shows its output in the test log,
        // and a non-zero exit fails the test.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "RSA",
                "-alias", "s", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", keyStore.toString(),
                "-storetype", "PKCS12", "-storepass", "secret", "-validity", "2").inheritIO().start();
        if (p.waitFor() != 0) fail("keytool");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, "secret".toCharArray());
        }
        serverCert = ks.getCertificate("s").getEncoded();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(ks, "secret".toCharArray());
        serverContext = SSLContext.getInstance("TLS");
        // Null trust managers and random source make the context use the JDK defaults; only the
        // key side is needed for a server.
        serverContext.init(kmf.getKeyManagers(), null, null);
    }

    static Socket tls(Socket raw) throws IOException {
        // Layers TLS over the already connected raw socket with autoClose false, so leaving or
        // closing the TLS layer keeps the TCP connection open for the switch back to plain in
        // lines.
        SSLSocket s = (SSLSocket) serverContext.getSocketFactory().createSocket(raw, null, raw.getPort(), false);
        s.setUseClientMode(false);
        SSLParameters p = s.getSSLParameters();
        p.setApplicationProtocols(new String[] {"x"});
        s.setSSLParameters(p);
        // Blocks until the handshake finishes, so the caller only reads and writes on an
        // established session.
        s.startHandshake();
        return s;
    }

    /**
     * Echoes CRLF lines. "STARTTLS" answers OK and goes on in TLS; "PLAIN" answers OK, reads the
     * client's close_notify and goes on in plain TCP; "BYE" closes.
     */
    static void lines(Socket raw, boolean implicitTls) throws IOException {
        // With implicitTls the handshake runs before the first line; otherwise TLS starts only on
        // STARTTLS.
        Socket s = implicitTls ? tls(raw) : raw;
        // Ends on end of stream, where readLine gives null, or on BYE, after which serve closes
        // the socket. The output stream is fetched each round because s may have switched layers.
        for (String line; (line = readLine(s.getInputStream())) != null && !line.equals("BYE"); ) {
            OutputStream out = s.getOutputStream();
            // The reply goes out on the current layer before any switch, so the client reads OK in
            // the old mode and then starts or ends TLS.
            out.write((line.equals("STARTTLS") || line.equals("PLAIN") ? "OK" : line).getBytes(StandardCharsets.ISO_8859_1));
            out.write(CRLF);
            // Wraps raw rather than s, so the new TLS layer sits directly on TCP.
            if (line.equals("STARTTLS")) s = tls(raw);
            if (line.equals("PLAIN")) {
                // Drains the TLS layer until read gives -1, which happens once the client's
                // close_notify arrives; only then are later bytes on raw plain, with no TLS
                // records left in between.
                while (s.getInputStream().read() >= 0) {
                }
                s = raw;
            }
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads one byte at a time so nothing after the newline is consumed, leaving it for the
        // next layer after STARTTLS or PLAIN. End of stream returns null, even when part of a line
        // was read.
        for (int b; (b = in.read()) != '\n'; line.write(b)) {
            if (b < 0) return null;
        }
        // Removes every CR, not only the trailing one: "ab\r\n" gives "ab", and a bare CRLF gives
        // the empty string that ends the header loops in the proxy tests.
        return line.toString(StandardCharsets.ISO_8859_1).replace("\r", "");
    }
}
