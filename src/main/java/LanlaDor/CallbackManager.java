package LanlaDor;

/**
 * Takes a socket's log and certificate events in place of its listener when one is set.
 */
public interface CallbackManager {
    void reset();

    void log(String line);

    /**
     * accept is an array, so the handler can set its answer in it.
     */
    void onAuthChallenge(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept);
}
