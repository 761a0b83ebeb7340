package LanlaDor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for a QUIC stack, which would outgrow all its callers: an in-memory connection pair with
 * no network and no packet protection. What the client writes on a stream goes to Http3Peer, a small
 * HTTP/3 server in the same process. What the peer writes comes back to the listener as a QUIC
 * stack hands it on: the writes of one turn packed into one buffer, each stream's bytes passed as
 * an offset and length in it, in chunks of at most the option ChunkSize bytes.
 */
public class QuicConnection {
    public TransportParameters transportSettings;

    private final QuicConnectionListener listener;

    private final Hashtable<String, String> settings = new Hashtable<>();

    private final Vector streams = new Vector();

    private final Vector<Object[]> pending = new Vector<>();

    private final Http3Peer peer = new Http3Peer(this);

    private long nextBidirectional = 0, nextUnidirectional = 2, nextPeerUnidirectional = 3;

    private boolean connected = true, delivering;

    /** options: "Key=Value" pairs separated by ';'. */
    public QuicConnection(QuicConnectionListener listener, String options) {
        this.listener = listener;
        for (String option : StringUtil.splitAll(options, ";"))
            config(option);
    }

    public void config(String option) {
        int eq = option.indexOf('=');
        if (eq > 0)
            settings.put(option.substring(0, eq).trim().toLowerCase(), option.substring(eq + 1).trim());
    }

    public String request(PropertyRequest req) {
        if (!req.isGet())
            config(req.getName() + "=" + req.getValue());
        return settings.getOrDefault(req.getName().toLowerCase(), "");
    }

    public void setAlpn(String alpn) {
        config("Alpn=" + alpn);
    }

    public void setLogLevel(int level) {
        config("LogLevel=" + level);
    }

    public void setLocalEndpoint(String host, int port) {
        config("LocalHost=" + host);
        config("LocalPort=" + port);
    }

    public String getName() {
        return "in-memory QUIC connection";
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public void flush() {
        deliver();
    }

    public Vector getStreams() {
        return streams;
    }

    public long createBidirectionalStream() {
        nextBidirectional += 4;
        return open(nextBidirectional - 4);
    }

    public long createUnidirectionalStream() {
        nextUnidirectional += 4;
        return open(nextUnidirectional - 4);
    }

    /**
     * appErrorCode is ignored and the stream is dropped at once, whereas a QUIC stack sends the
     * code to the peer in a RESET_STREAM or STOP_SENDING frame.
     */
    public void closeStream(long id, long appErrorCode) {
        streams.remove(find(id));
        listener.onStreamClose(id);
    }

    public void writeStream(long id, byte[] b, int off, int len) {
        sendStreamData(id, b, off, len, false);
    }

    public void postStreamData(long id, byte[] b, int off, int len, boolean fin) {
        sendStreamData(id, b, off, len, fin);
    }

    /**
     * The peer's answer reaches the listener before this call returns, with no network delay, loss
     * or flow control.
     */
    public void sendStreamData(long id, byte[] b, int off, int len, boolean fin) {
        peer.receive(id, StringUtil.copyBytes(b, off, len), fin);
        deliver();
    }

    long openPeerStream() {
        nextPeerUnidirectional += 4;
        return open(nextPeerUnidirectional - 4);
    }

    /** Queues the peer's bytes for the listener. */
    void queue(long id, byte[] data, boolean fin) {
        pending.add(new Object[] { id, data, fin });
    }

    private long open(long id) {
        streams.add(new QuicStream(id));
        return id;
    }

    private QuicStream find(long id) {
        for (Object s : streams)
            if (((QuicStream) s).getId() == id)
                return (QuicStream) s;
        return null;
    }

    private void deliver() {
        // A write made from inside a listener call is queued and delivered by the outer loop.
        if (delivering)
            return;
        delivering = true;
        try {
            int chunk = Integer.parseInt(settings.getOrDefault("chunksize", "65536"));
            while (!pending.isEmpty()) {
                Vector<Object[]> turn = new Vector<>(pending);
                pending.clear();
                ByteBuilder packet = new ByteBuilder();
                for (Object[] w : turn)
                    packet.append((byte[]) w[1]);
                byte[] data = packet.toByteArray();
                int off = 0;
                for (Object[] w : turn) {
                    long id = (Long) w[0];
                    boolean fin = (Boolean) w[2];
                    int end = off + ((byte[]) w[1]).length;
                    QuicStream s = find(id);
                    do {
                        int n = Math.min(chunk, end - off);
                        if (s != null) {
                            // The FIN is seen with the last bytes, as a STREAM frame carries it.
                            s.finished = fin && off + n == end;
                            listener.onData(id, data, off, n);
                        }
                        off += n;
                    } while (off < end);
                    if (s != null && fin)
                        listener.onStreamEnd(id);
                }
            }
        } finally {
            delivering = false;
        }
    }
}
