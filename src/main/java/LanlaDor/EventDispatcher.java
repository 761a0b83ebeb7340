package LanlaDor;

import java.util.ArrayDeque;

/**
 * Moves a socket's events from its worker threads to the main thread (FireFromMasterThread): each
 * post queues the call, and the main thread runs the queue in dispatchPending.
 */
class EventDispatcher {

    private final SecureProxySocket owner;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    /**
     * posted only changes under the lock, and done only changes on the dispatching thread.
     */
    private long posted;
    private volatile long done;

    EventDispatcher(SecureProxySocket owner) {
        this.owner = owner;
    }

    void postLog(String line) {
        post(() -> owner.log(line));
    }

    void postAuthChallenge(byte[] cert, String subject, String issuer, String status, boolean[] accept) {
        post(() -> owner.onAuthChallenge(cert, subject, issuer, status, accept));
    }

    void postConnectResult(ApiException error) {
        post(() -> owner.onConnectResult(error));
    }

    void postDisconnectResult(ApiException error) {
        post(() -> owner.onDisconnectResult(error));
    }

    void postHandshakeDone(ApiException error) {
        post(() -> owner.onSslHandshakeDone(error));
    }

    /** The posting thread finishes the negotiation itself; the main thread only reports it. */
    void postSslNegotiation(ApiException error, Object token, Object socket) {
        post(() -> owner.onSslNegotiationComplete(error, token, socket));
    }

    void postStatus(String message, ApiException error) {
        post(() -> owner.onStatusMessage(message, error));
    }

    /**
     * Events run in the order they were posted.
     */
    private synchronized void post(Runnable event) {
        queue.add(event);
        posted++;
    }

    /** Runs the queued events; on the main thread only. */
    void dispatchPending() {
        // Each event runs outside the lock, so worker threads can keep posting meanwhile, and
        // events posted during the loop run in it too. done counts an event only after it has run,
        // so isProcessed stays false while one is still running.
        for (Runnable event; (event = next()) != null; done++) event.run();
    }

    private synchronized Runnable next() {
        return queue.poll();
    }

    /** True once every posted event has run. */
    synchronized boolean isProcessed() {
        return done == posted;
    }
}
