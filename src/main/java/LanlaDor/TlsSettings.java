/*
 * TcpSocketHandler.startTls reads these settings and writes the outcome back into error and
 * negotiatedProtocol. Callers set values through the public setters, while the handler reads the
 * package-private fields directly.
 */
package LanlaDor;

/**
 * Settings and outcome of one handshake on the internal TLS engine (TcpSocketHandler.startTls).
 * JDK 17's JSSE has no per-connection signature-algorithm, group, extension, DH-key, key-log,
 * packet-log, buffer, renegotiation or revocation settings, so those setters take their values
 * without effect; a client certificate needs a private key, which no Certificate here carries.
 */
public class TlsSettings {

    /**
     * Null after a successful handshake; startTls fills it from PlatformTls.failure on any
     * exception and passes the same value to onSslHandshakeDone.
     */
    public ApiException error;
    /**
     * startTls uses the client side only when this is true and serverMode is false.
     */
    final boolean clientMode;
    boolean serverMode;
    /**
     * When true, startTls keeps the handler's existing SSLContext; the first handshake still
     * builds one.
     */
    boolean reuseSession;
    int enabledProtocols = 4032;
    String enabledCipherSuites = "*";
    String alpn = "";
    String serverName = "";
    String caCerts = "";
    String serverCaCerts = "";
    /**
     * Set by startTls from the socket's application protocol after a successful handshake; stays
     * "" otherwise.
     */
    String negotiatedProtocol = "";
    /**
     * Must be set before startTls, which hands it to PlatformTls.context and calls
     * onSslHandshakeDone on it whether the handshake succeeds or fails.
     */
    SecureEventListener listener;
    private Object userData;

    public TlsSettings(boolean clientMode, int verifyFlags) {
        this.clientMode = clientMode;
    }

    /**
     * The three normalizers give the same result through normalize, e.g. "ECDSA,RSA" becomes
     * "ecdsa,rsa".
     */
    static String normalizeTls12SignatureAlgorithms(String list) {
        return normalize(list);
    }

    static String normalizeTls13SignatureAlgorithms(String list) {
        return normalize(list);
    }

    static String normalizeGroups(String list, boolean tls13) {
        return normalize(list);
    }

    /** Lower-case names, ',' separated, without blanks or empty entries. */
    private static String normalize(String list) {
        // Lower-cases the whole list before splitting; a null list throws NullPointerException.
        return String.join(",", StringUtil.split(list.toLowerCase(), ","));
    }

    public String getNegotiatedProtocol() {
        return negotiatedProtocol;
    }

    /**
     * Kept only for the caller; nothing here reads it.
     */
    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public void setListener(SecureEventListener listener) {
        this.listener = listener;
    }

    /**
     * True makes startTls take the server side even when clientMode is true.
     */
    public void setServerMode(boolean serverMode) {
        this.serverMode = serverMode;
    }

    public void setReuseSession(boolean reuseSession) {
        this.reuseSession = reuseSession;
    }

    public void setEnabledProtocols(int enabledProtocols) {
        this.enabledProtocols = enabledProtocols;
    }

    public void setEnabledCipherSuites(String enabledCipherSuites) {
        this.enabledCipherSuites = enabledCipherSuites;
    }

    public void setAlpn(String alpn) {
        this.alpn = alpn;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setCaCerts(String caCerts) {
        this.caCerts = caCerts;
    }

    public void setServerCaCerts(String serverCaCerts) {
        this.serverCaCerts = serverCaCerts;
    }

    public void setCertificate(Certificate certificate) {
    }

    public void setOptions(SslOptions options) {
    }

    public void setSslListener(SslListener sslListener) {
    }

    public void setAllowPlatformAes(boolean allow) {
    }

    public void setTls12SignatureAlgorithms(String list) {
    }

    public void setTls12SupportedGroups(String list) {
    }

    public void setTls13SignatureAlgorithms(String list) {
    }

    public void setTls13SupportedGroups(String list) {
    }

    public void setTls13KeyShareGroups(String list) {
    }

    public void setExtensions(byte[] extensions) {
    }

    public void setAllowWeakDhKeys(boolean allow) {
    }

    public void setBufferSize(int size) {
    }

    public void setLogPackets(boolean log) {
    }

    public void setDebugEnabled(boolean debug) {
    }

    public void setKeyLogFile(String path) {
    }

    public void setIncludeCertChain(boolean include) {
    }

    public void setRenegotiation(boolean allow) {
    }
}
