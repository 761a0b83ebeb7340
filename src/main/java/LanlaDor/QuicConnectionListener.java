package LanlaDor;

/** Receives what a QUIC connection reports: stream data and state, messages, errors and log entries. */
public interface QuicConnectionListener {
    void onStreamStart(long streamId);

    /**
     * Only data[start] through data[start + length - 1] belong to this call; the rest of the array
     * does not.
     */
    void onData(long streamId, byte[] data, int start, int length);

    void onStreamClose(long streamId);

    void onStreamEnd(long streamId);

    void onMessage(String message);

    void onBytes(byte[] originalData, String transID, String kind, String serviceName, boolean[] flags);

    void onInfo(int code, String info);

    void onError(int code, String msg);

    void onWarning(int code, String msg);

    void onLogEntry(int level, String logClause, String logType);
}
