package LanlaDor;

/** Stand-in (see QuicConnection): one stream of the in-memory QUIC connection. */
public class QuicStream {
    private final long id;

    boolean finished;

    QuicStream(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /** The low two bits of the id (RFC 9000 §2.1); 3 is a server-initiated unidirectional stream. */
    public int getType() {
        return (int) (id & 3);
    }

    /** Whether the peer's FIN has arrived. */
    public boolean isFinished() {
        return finished;
    }
}
