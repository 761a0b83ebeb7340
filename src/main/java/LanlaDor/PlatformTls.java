package LanlaDor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * JSSE for both TLS engines: the context with the server-certificate check, the layered socket
 * with the enabled protocols, cipher suites and ALPN, and the negotiated values.
 */
final class PlatformTls {

    /**
     * PROTOCOLS[i] is enabled by bits 4+2i and 5+2i of the protocols mask.
     */
    private static final String[] PROTOCOLS = {"SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};

    private PlatformTls() {}

    static boolean isTls13Supported() {
        try {
            // Checks the default context, not the one a connection is given.
            return Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getProtocols()).contains("TLSv1.3");
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    static ApiException failure(Exception e) {
        // An ApiException passes through unchanged. Anything else is wrapped with code 280.
        return e instanceof ApiException ? (ApiException) e : new ApiException(e, 280, "SSL handshake failed: " + ApiException.describe(e));
    }

    /**
     * A context whose server check runs the PKIX check (against the given CA certificates, PEM
     * text or files, else the JDK's) and hands its verdict to listener.onAuthRequest, which may
     * overrule it. authType[0] receives the key exchange the check was asked about.
     */
    static SSLContext context(String protocol, String provider, SecureEventListener listener, String[] authType, String... caCerts)
            throws GeneralSecurityException, IOException {
        KeyStore anchors = null;
        for (String source : caCerts) {
            // Empty sources are skipped. If none remain, anchors stays null and the factory uses
            // the JDK's default trust store.
            if (StringUtil.isEmpty(source)) continue;
            // Created on the first source. load(null, null) gives an empty in-memory store.
            if (anchors == null) (anchors = KeyStore.getInstance("PKCS12")).load(null, null);
            // Text starting with dashes is taken as PEM itself. Anything else is read as a file
            // path.
            byte[] pem = source.startsWith("-----") ? StringUtil.getBytes(source) : Files.readAllBytes(Path.of(source));
            for (java.security.cert.Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(pem))) {
                // Aliases ca0, ca1 and so on come from the running entry count, so they stay
                // unique across all sources.
                anchors.setCertificateEntry("ca" + anchors.size(), c);
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(anchors);
        X509TrustManager pkix = (X509TrustManager) factory.getTrustManagers()[0];
        // A null or "*" provider takes the highest-priority provider offering the protocol.
        SSLContext context = provider == null || provider.equals("*") ? SSLContext.getInstance(protocol) : SSLContext.getInstance(protocol, provider);
        // No key managers are given, so no client certificate is offered. The null random source
        // means the default is used.
        context.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                // Recorded before the check, so authType[0] is set even when the chain is refused.
                authType[0] = type;
                // An array so the listener can turn the verdict either way.
                boolean[] accept = {true};
                String status = "OK";
                try {
                    // A PKIX failure is not thrown here. Its message becomes the status the
                    // listener sees.
                    pkix.checkServerTrusted(chain, type);
                } catch (CertificateException e) {
                    accept[0] = false;
                    status = e.getMessage();
                }
                listener.onAuthRequest(chain[0].getEncoded(), chain[0].getSubjectX500Principal().getName(),
                        chain[0].getIssuerX500Principal().getName(), status, accept);
                // Only the listener's final verdict counts. A refusal aborts the handshake.
                if (!accept[0]) throw new CertificateException("The server certificate was not accepted: " + status);
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                pkix.checkClientTrusted(chain, type);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return pkix.getAcceptedIssuers();
            }
        }}, null);
        return context;
    }

    /**
     * A TLS socket over plain, which stays open when it closes. protocols is a bit mask with two
     * bits a version from 0x30 (SSL 3) to 0x3000 (TLS 1.3); suites is "*" or a ';' list; alpn a
     * ',' list.
     */
    static SSLSocket layer(SSLContext context, Socket plain, String host, boolean clientMode, int protocols, String suites, String alpn)
            throws IOException {
        // The handshake must not end on the reader's poll timeout.
        plain.setSoTimeout(0);
        // autoClose is false, so closing the TLS socket leaves plain open.
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, host, plain.getPort(), false);
        socket.setUseClientMode(clientMode);
        SSLParameters parameters = socket.getSSLParameters();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < PROTOCOLS.length; i++) {
            // >> binds looser than +, so the shift is 4+2i. For example, mask 0x3000 sets bits 12
            // and 13, enabling only TLSv1.3 (i = 4).
            if ((protocols >> 4 + 2 * i & 3) != 0) names.add(PROTOCOLS[i]);
        }
        parameters.setProtocols(names.toArray(new String[0]));
        // Blanks around "*" still mean the context's default suites.
        if (!suites.trim().equals("*")) parameters.setCipherSuites(StringUtil.split(suites, ";"));
        if (!StringUtil.isEmpty(alpn)) parameters.setApplicationProtocols(StringUtil.split(alpn, ","));
        // getSSLParameters returns a copy, so the changes take effect only once set back on the
        // socket.
        socket.setSSLParameters(parameters);
        return socket;
    }

    /** Version, cipher suite, cipher, key size and key exchange of a session. */
    static Hashtable<String, String> negotiated(SSLSession session) {
        String suite = session.getCipherSuite();
        // with is -1 for TLS 1.3 names, which have no _WITH_. The cipher then starts after "TLS_".
        int with = suite.indexOf("_WITH_");
        // TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384; TLS 1.3 suites (TLS_AES_128_GCM_SHA256) always use (EC)DHE.
        String[] cipher = suite.substring(with < 0 ? 4 : with + 6).split("_");
        Hashtable<String, String> values = new Hashtable<>();
        values.put("SSLNegotiatedVersion", session.getProtocol());
        values.put("SSLNegotiatedCipherSuite", suite);
        values.put("SSLNegotiatedCipher", cipher[0]);
        // 256 when the second part is not a number, as with CHACHA20_POLY1305.
        values.put("SSLNegotiatedKeySize", cipher[1].matches("\\d+") ? cipher[1] : "256");
        // The first word after "TLS_", such as ECDHE from TLS_ECDHE_RSA_WITH_....
        values.put("SSLNegotiatedKeyExchange", with < 0 ? "ECDHE" : suite.substring(4, with).split("_")[0]);
        return values;
    }
}
