/*
 * Runs one HTTP/3 request at a time. request resets the response state, opens an Http3Connection
 * with this object as its transport, and sends the headers and body. It then waits on this
 * object's monitor until the connection reports the end of the response, an error, or the timeout.
 * The connection calls fireResponseEvent and setLastError, which fill the shared status, header
 * and body fields and wake the waiting thread. All three methods synchronize on this object, and
 * wait releases the monitor so the callbacks can run meanwhile. The other methods give the
 * connection its settings and print its log callbacks to standard error.
 */
package LanlaDor;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * A plain HTTP/3 client: each request opens an Http3Connection to host:port, sends the request and
 * gathers the response's status, fields and body from the connection's events.
 */
public class Http3Client implements HttpTransport {
    private final String host;

    private final int port;

    private final String quicOptions;

    private final TransportParameters transportSettings = new TransportParameters();

    /**
     * Seconds request waits for a complete response; the connection also reads it through
     * getTimeout.
     */
    private final int timeout = 60;

    /**
     * Only lines at level 1 or below are printed, which means errors and warnings. Status,
     * message, info and data lines (levels 2 and 3) are dropped.
     */
    private final int logLevel = 1;

    private int status;

    private Vector headers = new Vector();

    private ByteBuilder body = new ByteBuilder();

    private boolean ended;

    private Exception lastError;

    /** quicOptions: "Key=Value" pairs separated by ';' for the QUIC connection. */
    public Http3Client(String host, int port, String quicOptions) {
        this.host = host;
        this.port = port;
        this.quicOptions = quicOptions;
    }

    /** Sends one request and waits for the whole response; returns its status. */
    public synchronized int request(String method, String path, byte[] data) throws Exception {
        // The fields keep the previous response until this point, so each of them is reset before
        // a new request starts.
        status = 0;
        headers = new Vector();
        body = new ByteBuilder();
        ended = false;
        lastError = null;
        Http3Connection connection = new Http3Connection(this);
        connection.openConnection();
        try {
            long streamId = connection.openRequestStream();
            connection.sendHeaders(streamId, connection.buildRequestHeaders("https", method, path), false);
            // The headers leave the request stream open and the body closes it, so the server
            // receives the whole request before the final flush.
            connection.sendBody(streamId, new ByteArrayInputStream(data), true);
            connection.flushConnection();
            // Waits in 50 ms slices and re-checks the deadline, so the loop ends within about 50
            // ms of the deadline even when no event arrives. With timeout 60, the deadline is
            // 60000 ms ahead.
            for (long end = System.currentTimeMillis() + timeout * 1000L; !ended && lastError == null && System.currentTimeMillis() < end;)
                wait(50);
        } finally {
            // The connection is closed whether the wait ended with a response, an error, a timeout
            // or an exception.
            connection.closeConnection();
        }
        // A reported error is thrown before the missing-end check, so it wins even when the
        // response also timed out.
        if (lastError != null)
            throw lastError;
        if (!ended)
            throw new ApiException(-1, "No complete response within " + timeout + " seconds");
        return status;
    }

    /** The response fields as name, value, name, value... */
    public Vector getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body.toByteArray();
    }

    @Override
    public synchronized void fireResponseEvent(int kind, Object data) {
        // Kind 0 carries one field as [name, value], which is appended flat to headers. The
        // ":status" pseudo-header also sets status, so [":status", "200"] gives 200. Kind 1 only
        // wakes the waiter.
        if (kind == 0) {
            Vector field = (Vector) data;
            headers.add(field.get(0));
            headers.add(field.get(1));
            if (":status".equals(field.get(0)))
                status = Integer.parseInt((String) field.get(1));
        } else if (kind == 2)
            body.append((byte[]) data);
        else if (kind == 3)
            ended = true;
        // Every event wakes request so it can re-check ended.
        notifyAll();
    }

    @Override
    public synchronized void setLastError(Exception ex) {
        lastError = ex;
        notifyAll();
    }

    @Override
    public long getBytesReceived() {
        // Counts only the body bytes received so far, not header bytes.
        return body.size();
    }

    @Override
    public String buildHeaders(String method, boolean flag) {
        return "User-Agent: Http3Client\r\nAccept: */*\r\n";
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public TransportParameters getTransportSettings() {
        return transportSettings;
    }

    @Override
    public String getLocalHost() {
        return "0.0.0.0";
    }

    @Override
    public int getLocalPort() {
        return 0;
    }

    @Override
    public String getQuicOptions() {
        return quicOptions;
    }

    @Override
    public int getLogLevel() {
        return logLevel;
    }

    @Override
    public String getRemoteHost() {
        return host;
    }

    @Override
    public int getRemotePort() {
        return port;
    }

    @Override
    public void log(int level, String msg, String type) {
        if (level <= logLevel)
            System.err.println("[" + type + "] " + msg);
    }

    @Override
    public void logStatus(String msg, String type) {
        log(2, msg, type);
    }

    @Override
    public void logData(String data, String type) {
        log(3, data, type);
    }

    @Override
    public void handleMessage(String message) {
        log(2, message, "Message");
    }

    @Override
    public void handleBytes(byte[] data, String transID, String kind, String serviceName, boolean[] flags) {
        log(3, StringUtil.toPrintable(data), kind);
    }

    @Override
    public void handleInfo(int code, String info) {
        log(2, code + ": " + info, "Info");
    }

    @Override
    public void handleError(int code, String msg) {
        log(1, code + ": " + msg, "Error");
    }

    @Override
    public void handleWarning(int code, String msg) {
        log(1, code + ": " + msg, "Warning");
    }
}
