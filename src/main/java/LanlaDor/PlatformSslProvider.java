package LanlaDor;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * The platform TLS engine: a JSSE SSLSocket (from the provider named, "*" for the default) that
 * replaces the plain socket, its handshake run on a thread of its own. The cipher strength and
 * preference flags are kept as settings only: JSSE chooses from the enabled suites itself.
 */
public class PlatformSslProvider {

    SSLSocket sslSocket;
    Socket plainSocket;
    private final SecureProxySocket owner;
    /**
     * A one-element array so the trust manager built in PlatformTls.context can write the key
     * exchange back.
     */
    private final String[] authType = {""};
    private int cipherStrength;
    private String protocol = "TLS";
    private boolean preferPfs;
    private boolean preferEnabled;
    private String enabledCipherSuites = "*";
    /**
     * 4032 is 0xFC0, which sets bits 6 to 11. Under layer's bit pairs that enables TLSv1, TLSv1.1
     * and TLSv1.2, but not SSLv3 or TLSv1.3.
     */
    private int enabledProtocols = 4032;
    private String providerName = "*";
    private String serverCaCerts = "";
    private String alpn = "";
    private SSLContext sessionContext;
    private SSLSession session;
    private Hashtable<String, String> negotiated;
    private String negotiatedProtocol = "";
    private Certificate peer;
    /**
     * volatile because the handshake thread writes it while callers read it through getError.
     */
    private volatile ApiException error;

    PlatformSslProvider(SecureProxySocket owner) {
        this.owner = owner;
    }

    /**
     * Layers a TLS socket over plain and starts its handshake on another thread, which ends in
     * owner.onSslNegotiationAsync(error, plain, the TLS socket). A session context set before is
     * reused (its sessions resume) when a session is given.
     */
    Socket startHandshake(Socket plain, String host, boolean clientMode, boolean reserved, boolean serverMode, boolean contextSetLater,
            Object sessionToReuse, boolean useHttpProxyMethod) {
        // Cleared first so an error from an earlier handshake is not reported for this one.
        error = null;
        plainSocket = plain;
        try {
            // A new context is built unless a session is to be reused and a context already
            // exists. Keeping the context is what lets its sessions resume.
            if (sessionToReuse == null || sessionContext == null) {
                sessionContext = PlatformTls.context(protocol, providerName, owner, authType, serverCaCerts);
            }
            // Client mode only when clientMode is set and serverMode is not.
            sslSocket = PlatformTls.layer(sessionContext, plain, host, clientMode && !serverMode, enabledProtocols, enabledCipherSuites, alpn);
        } catch (IOException | GeneralSecurityException e) {
            error = PlatformTls.failure(e);
            // No thread starts on this path, so the owner gets no onSslNegotiationAsync call.
            // getError holds the cause.
            return null;
        }
        // A local copy, so the thread keeps this socket even if a later call replaces sslSocket.
        SSLSocket socket = sslSocket;
        Thread handshake = new Thread(() -> {
            try {
                socket.startHandshake();
                session = socket.getSession();
                negotiated = PlatformTls.negotiated(session);
                // getApplicationProtocol gives "" when no ALPN value was agreed.
                negotiatedProtocol = StringUtil.trimToEmpty(socket.getApplicationProtocol());
                // Only the peer's own certificate is kept. Without a peer certificate,
                // SSLPeerUnverifiedException, an IOException, ends up in error.
                peer = new Certificate(session.getPeerCertificates()[0].getEncoded());
            } catch (IOException | GeneralSecurityException e) {
                error = PlatformTls.failure(e);
            }
            // Called on success and failure alike. On success, error is still null.
            owner.onSslNegotiationAsync(error, plain, socket);
        }, "TLS handshake");
        // A daemon thread, so a stalled handshake does not keep the JVM running.
        handshake.setDaemon(true);
        handshake.start();
        return socket;
    }

    boolean isSslSocket(Socket socket) {
        return socket instanceof SSLSocket;
    }

    ApiException getError() {
        return error;
    }

    Hashtable<String, String> getNegotiatedProperties() {
        return negotiated;
    }

    String getNegotiatedProtocol() {
        return negotiatedProtocol;
    }

    Certificate getPeerCertificate() {
        return peer;
    }

    /** The key exchange the server certificate was checked for. */
    String getTrustedAuthType() {
        return authType[0];
    }

    Object getSession() {
        return session;
    }

    Object getSessionContext() {
        return sessionContext;
    }

    void setSessionContext(Object context) {
        // Accepts only an SSLContext, and any other object throws ClassCastException. null makes
        // the next handshake build a new context.
        sessionContext = (SSLContext) context;
    }

    /** The application decides on a trusted certificate in onAuthChallenge. */
    void setTrustedCertificate(Certificate certificate) {
    }

    /** A client certificate needs a private key, which no Certificate here carries. */
    void setCertificate(Certificate certificate) {
    }

    /** JSSE takes no per-connection revocation settings. */
    void setOptions(SslOptions options) {
    }

    void setServerCaCerts(String serverCaCerts) {
        this.serverCaCerts = serverCaCerts;
    }

    void setAlpn(String alpn) {
        this.alpn = alpn;
    }

    int getCipherStrength() {
        return cipherStrength;
    }

    void setCipherStrength(int cipherStrength) {
        this.cipherStrength = cipherStrength;
    }

    String getProtocol() {
        return protocol;
    }

    void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    boolean isPreferPfs() {
        return preferPfs;
    }

    void setPreferPfs(boolean preferPfs) {
        this.preferPfs = preferPfs;
    }

    boolean isPreferEnabled() {
        return preferEnabled;
    }

    void setPreferEnabled(boolean preferEnabled) {
        this.preferEnabled = preferEnabled;
    }

    String getEnabledCipherSuites() {
        return enabledCipherSuites;
    }

    void setEnabledCipherSuites(String enabledCipherSuites) {
        this.enabledCipherSuites = enabledCipherSuites;
    }

    int getEnabledProtocols() {
        return enabledProtocols;
    }

    void setEnabledProtocols(int enabledProtocols) {
        this.enabledProtocols = enabledProtocols;
    }

    String getProviderName() {
        return providerName;
    }

    void setProviderName(String providerName) {
        this.providerName = providerName;
    }
}
