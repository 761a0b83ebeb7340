package LanlaDor;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketOption;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import jdk.net.ExtendedSocketOptions;

/**
 * The socket engine of SecureProxySocket: connects (or adopts a connected socket), reads on a
 * thread of its own and hands the data on in units, sends, keeps the socket options, and runs
 * the internal TLS engine on the same connection. Events run holding the owner's lock.
 * <p>
 * Units: in single-line mode each line ended by CR, LF or CRLF; else with an end-of-line set,
 * each line ended by it; both without the terminator and with eol true. Longer runs, and all data
 * when neither applies, go in pieces of at most MaxLineLength with eol false.
 */
public abstract class TcpSocketHandler {

    /** Read timeout in ms, so a pause or a close is seen between reads. */
    private static final int POLL = 100;
    private final SecureProxySocket listener;
    private final Object lock;
    private final Map<SocketOption<?>, Object> options = new HashMap<>();
    private Object owner;
    private String host = "";
    private int port;
    private String localHost = "";
    private int localPort;
    private volatile Socket tcp;
    private volatile Socket socket;
    private SSLSocket tls;
    private volatile boolean tlsActive;
    private TlsSettings tlsSettings;
    private SSLContext tlsContext;
    private Hashtable<String, String> sslProperties = new Hashtable<>();
    private Object securityToken;
    private boolean paused;
    /** The reader thread while it is inside a read, so a pause can wait for it. */
    private Thread reading;
    private boolean delivering;
    private boolean skipLf;
    private boolean acceptData = true;
    private boolean singleLineMode;
    private byte[] eol = ByteUtils.EMPTY;
    private int maxLineLength = 2048;
    private ByteBuilder pending = new ByteBuilder();
    private boolean linger;
    private int lingerTime;
    private int ipVersion;
    private long maxTransferRate;

    public TcpSocketHandler(Object listener, Socket socket, Object owner) {
        this.listener = (SecureProxySocket) listener;
        this.lock = this.listener.lock;
        this.socket = socket;
        this.owner = owner;
    }

    public abstract void onConnected(ApiException error);

    public abstract void onDisconnected(ApiException error);

    public abstract void onDataIn(byte[] data, boolean eol);

    public abstract void onError(ApiException error);

    public abstract void onReadyToSend();

    public abstract void onSendBlocked();

    public abstract void onPacket(int flags, byte[] data);

    /**
     * Opening connects to Host:Port on the reader thread, or adopts the socket given when it is
     * connected; the result arrives as onConnected. Closing raises onDisconnected before it returns.
     */
    void setConnected(boolean open, boolean blocking) {
        if (!open) {
            // close returns true only for the socket that is still open, so onDisconnected is
            // raised at most once however often a close is asked for.
            if (close(tcp)) fire(() -> onDisconnected(null));
            return;
        }
        // A given socket is adopted only while it is connected and not closed; otherwise the
        // reader connects anew to Host:Port.
        Socket adopt = socket != null && socket.isConnected() && !socket.isClosed() ? socket : null;
        // Each connection starts plain, unpaused and with nothing buffered, whatever the previous
        // one left.
        pending.clear();
        tls = null;
        tlsActive = paused = skipLf = false;
        sslProperties = new Hashtable<>();
        Thread reader = new Thread(() -> run(adopt), "TcpSocketHandler");
        reader.setDaemon(true);
        reader.start();
    }

    void attach(Object connected) {
        socket = (Socket) connected;
        setConnected(true, false);
    }

    void dispose() {
        close(tcp);
    }

    private void run(Socket adopt) {
        Socket s = adopt;
        try {
            if (s == null) {
                synchronized (this) {
                    // Published under this lock before connecting, so a close during the connect
                    // finds the socket and closes it.
                    tcp = socket = s = new Socket();
                }
                applyOptions(s);
                // Binds only when a local host or port is set; an empty local host binds the
                // wildcard address.
                if (!localHost.isEmpty() || localPort > 0) s.bind(new InetSocketAddress(localHost.isEmpty() ? null : InetAddress.getByName(localHost), localPort));
                // apiTimeout is in seconds, for example 30 gives 30000 ms; 0 connects without a
                // limit.
                s.connect(new InetSocketAddress(address(), port), listener.apiTimeout * 1000);
            } else {
                tcp = s;
                applyOptions(s);
            }
            // The short read timeout lets the loop recheck pause and close every 100 ms.
            s.setSoTimeout(POLL);
        } catch (IOException | RuntimeException e) {
            // Stays silent when a close already took this socket, so no onConnected follows a
            // disconnect.
            if (close(s)) fire(() -> onConnected(error(e)));
            return;
        }
        // onReadyToSend always follows onConnected inside the same locked event.
        fire(() -> {
            onConnected(null);
            onReadyToSend();
        });
        ApiException failure = null;
        byte[] buf = new byte[16384];
        try {
            while (true) {
                InputStream in;
                synchronized (this) {
                    while (paused && tcp == s) wait(POLL);
                    // The connection was closed or replaced; this reader exits without raising any
                    // event.
                    if (tcp != s) break;
                    // Set before the read starts, so setPaused waits for it to end.
                    reading = Thread.currentThread();
                    in = (tlsActive ? tls : socket).getInputStream();
                }
                int n;
                try {
                    n = in.read(buf);
                } catch (SocketTimeoutException e) {
                    // A poll timeout is not an error; the loop goes round to recheck pause and
                    // close.
                    continue;
                } finally {
                    synchronized (this) {
                        if (reading == Thread.currentThread()) reading = null;
                        // Wakes a setPaused that is waiting for this read to end.
                        notifyAll();
                    }
                }
                // End of stream closes the connection with no error.
                if (n < 0) break;
                synchronized (lock) {
                    // A reader outlived by its connection hands nothing to the next one.
                    if (tcp != s) break;
                    pending.appendBytes(buf, 0, n);
                    deliver();
                }
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            failure = error(e);
        }
        ApiException error = failure;
        // Only the reader that still owned the connection reports its end.
        if (close(s)) fire(() -> onDisconnected(error));
    }

    /** Closes s if it is the open connection, dropping its unread data; true when it was. */
    private boolean close(Socket s) {
        synchronized (this) {
            if (s == null || tcp != s) return false;
            // Clearing tcp first makes the reader loop and any later close treat the socket as
            // gone.
            tcp = socket = null;
            notifyAll();
        }
        try {
            s.close();
        } catch (IOException e) {
            // Ignore.
        }
        synchronized (lock) {
            pending.clear();
        }
        return true;
    }

    private void fire(Runnable event) {
        synchronized (lock) {
            event.run();
        }
    }

    private static ApiException error(Exception e) {
        if (e instanceof ApiException) return (ApiException) e;
        // ConnectException maps to 10061, UnknownHostException to 11001 and SocketTimeoutException
        // to 10060; every other exception maps to 10054.
        int code = e instanceof ConnectException ? 10061 : e instanceof UnknownHostException ? 11001 : e instanceof SocketTimeoutException ? 10060 : 10054;
        return new ApiException(e, code, ApiException.describe(e));
    }

    /** Hands buffered data on while data is accepted; called with the lock held. */
    private void deliver() {
        // onDataIn may change a setting that calls deliver again; the nested call returns, and
        // this loop goes on under the new setting.
        if (delivering) return;
        delivering = true;
        try {
            while (acceptData && pending.length() > 0) {
                byte[] b = pending.toByteArray();
                int n = b.length;
                // A CR ended the previous unit as the last buffered byte, so an LF arriving next
                // belongs to that CR.
                if (skipLf && b[0] == '\n') {
                    pending = pending.remove(0, 1);
                    skipLf = false;
                    continue;
                }
                int cut = -1;
                if (singleLineMode) {
                    // Leaves cut at the first CR or LF, or at n when there is none.
                    while (++cut < n && b[cut] != '\r' && b[cut] != '\n') {
                    }
                } else if (eol.length > 0) {
                    cut = indexOf(b, eol);
                }
                int max = maxLineLength > 0 ? maxLineLength : Integer.MAX_VALUE;
                // A terminator found exactly at max still makes a line; for example, with max 4,
                // "abcd\n" gives the line "abcd".
                boolean line = cut >= 0 && cut < n && cut <= max;
                // In a line mode a short run without a terminator waits for more data; in raw mode
                // everything goes out.
                if (!line && n < max && (singleLineMode || eol.length > 0)) break;
                int skip = 0;
                if (!line) {
                    // With max 2048, 5000 bytes without a terminator give 2048, then 2048; the
                    // last 904 wait in a line mode.
                    cut = Math.min(n, max);
                } else if (singleLineMode) {
                    // CRLF is dropped as a pair only when its LF is already buffered.
                    skip = b[cut] == '\r' && cut + 1 < n && b[cut + 1] == '\n' ? 2 : 1;
                } else {
                    skip = eol.length;
                }
                // If that CR is the last buffered byte, an LF that arrives next is dropped.
                skipLf = line && singleLineMode && b[cut] == '\r' && cut + 1 == n;
                byte[] unit = Arrays.copyOf(b, cut);
                pending = pending.remove(0, cut + skip);
                listener._reduceMemoryBufferSize = unit.length;
                // Runs with the owner's lock held; the handler may clear acceptData to stop the
                // loop.
                onDataIn(unit, line);
            }
        } finally {
            delivering = false;
        }
    }

    private static int indexOf(byte[] data, byte[] what) {
        outer:
        for (int i = 0; i + what.length <= data.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    void send(byte[] data, int offset, int length) {
        // When internal TLS is off, socket is used, which setSocket may have replaced with a
        // platform TLS socket.
        write(tlsActive ? tls : socket, data, offset, length);
    }

    void sendImmediate(byte[] data) {
        send(data, 0, data.length);
    }

    /** Writes block until done; the idle timeout has nothing to bound. */
    void sendTimed(byte[] data, int offset, int length, int idleTimeoutMs) {
        send(data, offset, length);
    }

    /** Writes on the TCP connection itself, below any TLS. */
    void writeDirect(byte[] data) {
        write(tcp, data, 0, data.length);
    }

    private void write(Socket s, byte[] data, int offset, int length) {
        if (s == null) throw new ApiException(1117, "Action impossible while not connected.");
        try {
            s.getOutputStream().write(data, offset, length);
        } catch (IOException e) {
            throw error(e);
        }
        // The pause after each write keeps the rate; for example, 1000 bytes at 500 B/s parks for
        // 2 s.
        if (maxTransferRate > 0) LockSupport.parkNanos(length * 1000000000L / maxTransferRate);
    }

    int getBytesAvailable() {
        return pending.length();
    }

    // Line splitting; each change applies to data already buffered.

    byte[] getEol() {
        return eol;
    }

    void setEol(byte[] eol) {
        synchronized (lock) {
            this.eol = StringUtil.copyOf(eol);
            // Re-splits the data already buffered under the new rule.
            deliver();
        }
    }

    boolean isSingleLineMode() {
        return singleLineMode;
    }

    void setSingleLineMode(boolean singleLineMode) {
        synchronized (lock) {
            this.singleLineMode = singleLineMode;
            deliver();
        }
    }

    void setMaxLineLength(int maxLineLength) {
        synchronized (lock) {
            this.maxLineLength = maxLineLength;
            deliver();
        }
    }

    void setAcceptData(boolean acceptData) {
        synchronized (lock) {
            this.acceptData = acceptData;
            deliver();
        }
    }

    /** While paused nothing is read, so a handshake owns the stream; returns once no read is running. */
    void setPaused(boolean paused) {
        synchronized (this) {
            this.paused = paused;
            notifyAll();
            // Waits only when pausing, and never for the caller's own read. An interrupt ends the
            // wait early, while a read may still be running.
            while (paused && reading != null && reading != Thread.currentThread()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    // Endpoints.

    void setHost(String host) {
        this.host = host;
    }

    void setPort(int port) {
        this.port = port;
    }

    void setOwner(Object owner) {
        this.owner = owner;
    }

    Socket getSocket() {
        return socket;
    }

    /** The socket read and written from now on, such as the platform TLS socket. */
    void setSocket(Socket socket) {
        this.socket = socket;
    }

    String getLocalHost() {
        Socket s = tcp;
        // Before a connection this gives the configured value; while connected it gives the actual
        // local address.
        return s != null ? s.getLocalAddress().getHostAddress() : localHost;
    }

    void setLocalHost(String localHost) {
        this.localHost = localHost;
    }

    int getLocalPort() {
        Socket s = tcp;
        return s != null ? s.getLocalPort() : localPort;
    }

    void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    String getRemoteAddress() {
        return tcp.getInetAddress().getHostAddress();
    }

    /** 0 IPv4 first, 1 IPv6 only, 2 IPv6 first, 3 IPv4 only. */
    void setIpVersion(int ipVersion) {
        this.ipVersion = ipVersion;
    }

    boolean isUseIPv6() {
        // Values 1 and 2 prefer IPv6.
        return ipVersion % 3 != 0;
    }

    void setUseIPv6(boolean useIPv6) {
        ipVersion = useIPv6 ? 1 : 0;
    }

    private InetAddress address() throws UnknownHostException {
        boolean ipv6 = isUseIPv6();
        try {
            return InetAddress.getByName(PlatformUtil.resolveHost(host, ipv6));
        } catch (UnknownHostException e) {
            // Values 1 and 3 are "only" modes, so there is no retry with the other family.
            if (ipVersion % 2 == 1) throw e;
            return InetAddress.getByName(PlatformUtil.resolveHost(host, !ipv6));
        }
    }

    // Socket options, kept and applied to the socket of each connection.

    @SuppressWarnings("unchecked")
    private <T> T option(SocketOption<T> name, T fallback) {
        return (T) options.getOrDefault(name, fallback);
    }

    private <T> void setOption(SocketOption<T> name, T value) {
        options.put(name, value);
        Socket s = tcp;
        // A change also reaches the live socket at once.
        if (s != null) applyOptions(s);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void applyOptions(Socket s) {
        try {
            // Applied before binding and connecting, so buffer sizes and reuse take effect.
            for (Map.Entry<SocketOption<?>, Object> e : options.entrySet()) s.setOption((SocketOption) e.getKey(), e.getValue());
        } catch (IOException e) {
            throw error(e);
        }
    }

    boolean isTcpNoDelay() {
        return option(StandardSocketOptions.TCP_NODELAY, false);
    }

    void setTcpNoDelay(boolean on) {
        setOption(StandardSocketOptions.TCP_NODELAY, on);
    }

    boolean isKeepAlive() {
        return option(StandardSocketOptions.SO_KEEPALIVE, false);
    }

    void setKeepAlive(boolean on) {
        setOption(StandardSocketOptions.SO_KEEPALIVE, on);
    }

    /** Milliseconds; the system keeps whole seconds. */
    int getKeepAliveTime() {
        // Kept in seconds; for example, a stored 5 reads back as 5000.
        return option(ExtendedSocketOptions.TCP_KEEPIDLE, 0) * 1000;
    }

    void setKeepAliveTime(int ms) {
        // Rounds down to whole seconds with a floor of 1; for example, 1500 ms and 0 ms both
        // become 1 s.
        setOption(ExtendedSocketOptions.TCP_KEEPIDLE, Math.max(1, ms / 1000));
    }

    int getKeepAliveInterval() {
        return option(ExtendedSocketOptions.TCP_KEEPINTERVAL, 0) * 1000;
    }

    void setKeepAliveInterval(int ms) {
        setOption(ExtendedSocketOptions.TCP_KEEPINTERVAL, Math.max(1, ms / 1000));
    }

    int getKeepAliveCount() {
        return option(ExtendedSocketOptions.TCP_KEEPCOUNT, 0);
    }

    void setKeepAliveCount(int count) {
        setOption(ExtendedSocketOptions.TCP_KEEPCOUNT, count);
    }

    boolean isLinger() {
        return linger;
    }

    void setLinger(boolean linger) {
        this.linger = linger;
        // -1 turns SO_LINGER off; lingerTime is kept, so turning it back on uses the same time.
        setOption(StandardSocketOptions.SO_LINGER, linger ? lingerTime : -1);
    }

    int getLingerTime() {
        return lingerTime;
    }

    void setLingerTime(int seconds) {
        lingerTime = seconds;
        setOption(StandardSocketOptions.SO_LINGER, linger ? lingerTime : -1);
    }

    int getInBufferSize() {
        return option(StandardSocketOptions.SO_RCVBUF, 0);
    }

    void setInBufferSize(int size) {
        setOption(StandardSocketOptions.SO_RCVBUF, size);
    }

    int getOutBufferSize() {
        return option(StandardSocketOptions.SO_SNDBUF, 0);
    }

    void setOutBufferSize(int size) {
        setOption(StandardSocketOptions.SO_SNDBUF, size);
    }

    void setReuseAddress(boolean on) {
        setOption(StandardSocketOptions.SO_REUSEADDR, on);
    }

    boolean isShareLocalPort() {
        return option(StandardSocketOptions.SO_REUSEPORT, false);
    }

    void setShareLocalPort(boolean on) {
        setOption(StandardSocketOptions.SO_REUSEPORT, on);
    }

    long getMaxTransferRate() {
        return maxTransferRate;
    }

    /** Bytes a second that sending may reach; 0 for no limit. */
    void setMaxTransferRate(long bytesPerSecond) {
        maxTransferRate = bytesPerSecond;
    }

    // TLS: the platform provider's hand-off and the internal engine.

    /** While a platform handshake runs its events carry the socket marked here. */
    void markNegotiating(Socket s, boolean negotiating) {
        securityToken = negotiating ? s : null;
    }

    Object getSecurityToken() {
        return securityToken;
    }

    /**
     * Runs the internal engine's handshake on the calling thread, then reports it to the settings'
     * listener through onSslHandshakeDone; the error is also kept in settings.error.
     */
    void startTls(TlsSettings settings) {
        tlsSettings = settings;
        // Pausing takes the reader out of its read, so the handshake alone reads the stream.
        setPaused(true);
        try {
            // The context, and with it its sessions, is kept across handshakes only when
            // reuseSession is set.
            if (!settings.reuseSession || tlsContext == null) {
                tlsContext = PlatformTls.context("TLS", null, settings.listener, new String[1], settings.caCerts, settings.serverCaCerts);
            }
            // The handshake runs as client only when clientMode is set and serverMode is not.
            SSLSocket s = PlatformTls.layer(tlsContext, tcp, settings.serverName, settings.clientMode && !settings.serverMode,
                    settings.enabledProtocols, settings.enabledCipherSuites, settings.alpn);
            s.startHandshake();
            // The reader reads through this socket, so it needs the same poll timeout as the plain
            // one.
            s.setSoTimeout(POLL);
            tls = s;
            // Set only after the handshake succeeds; the reader then switches to the TLS stream on
            // its next read.
            tlsActive = true;
            sslProperties = PlatformTls.negotiated(s.getSession());
            settings.negotiatedProtocol = StringUtil.trimToEmpty(s.getApplicationProtocol());
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            settings.error = PlatformTls.failure(e);
        }
        settings.listener.onSslHandshakeDone(settings.error);
    }

    /** Off: the TLS layer is closed (close_notify) and the connection goes on in plain TCP. */
    void setTlsActive(boolean active) {
        if (!active && tls != null) {
            try {
                tls.close();
            } catch (IOException e) {
                // Ignore.
            }
            tls = null;
            sslProperties = new Hashtable<>();
        }
        // Stays off whenever no TLS layer exists.
        tlsActive = active && tls != null;
    }

    TlsSettings getTlsSettings() {
        return tlsSettings;
    }

    Hashtable getSslProperties() {
        return sslProperties;
    }
}
