package LanlaDor;

/**
 * Log and server-certificate events of a secure component; the TLS stacks also report through it.
 */
public interface SecureEventListener {
    void log(String line);

    void onAuthChallenge(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept);

    /**
     * Listeners answer through accept; these defaults leave it unchanged.
     */
    default void onAuthRequest(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept) {
    }

    default void onSslHandshakeDone(ApiException error) {
    }
}
