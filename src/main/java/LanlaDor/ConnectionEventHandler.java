/*
 * Callbacks for a socket connection's life: connecting, status events, incoming data with an
 * end-of-line flag, readiness to send, errors and disconnecting.
 */
package LanlaDor;

/**
 * The connection events of SecureProxySocket.
 */
public interface ConnectionEventHandler {
    void onConnected(int code, String description);

    void onConnectionStatus(String event, int code, String description);

    void onDataIn(byte[] data, boolean eol);

    void onDisconnected(int code, String description);

    void onError(int code, String description);

    void onReadyToSend();
}
