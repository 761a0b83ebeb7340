package LanlaDor;

/**
 * The HTTP client that owns an Http3Connection: it supplies the connection's settings and request
 * headers, and receives the response events (0 one field as [name, value], 1 end of headers,
 * 2 body bytes, 3 end of response), errors and log lines.
 */
public interface HttpTransport {
    /**
     * In seconds, as Http3Client uses it.
     */
    int getTimeout();

    TransportParameters getTransportSettings();

    String getLocalHost();

    int getLocalPort();

    String getQuicOptions();

    int getLogLevel();

    String getRemoteHost();

    int getRemotePort();

    String buildHeaders(String method, boolean flag);

    void logStatus(String msg, String type);

    void logData(String data, String type);

    /**
     * A lower level is more important; Http3Client prints a line only when its level is at most
     * getLogLevel.
     */
    void log(int level, String msg, String type);

    /**
     * Implementations cast data by kind: Http3Client expects a Vector for kind 0 and a byte[] for
     * kind 2.
     */
    void fireResponseEvent(int kind, Object data);

    long getBytesReceived();

    void setLastError(Exception ex);

    void handleMessage(String message);

    void handleBytes(byte[] data, String transID, String kind, String serviceName, boolean[] flags);

    void handleInfo(int code, String info);

    void handleError(int code, String msg);

    void handleWarning(int code, String msg);
}
