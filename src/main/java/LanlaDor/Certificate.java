package LanlaDor;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * A certificate by its encoded bytes; bytes that are no X.509 certificate (such as
 * CertConstants.ANY) are kept as they are, without an X509 form.
 */
public class Certificate {

    private final byte[] encoded;
    private X509Certificate x509;

    public Certificate(byte[] encoded) {
        this.encoded = StringUtil.copyOf(encoded);
        try {
            x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(this.encoded));
        } catch (CertificateException e) {
            x509 = null;
        }
    }

    public Certificate(CertEntry entry) {
        this(entry.encoded);
    }

    public byte[] getEncoded() {
        // Returns the stored array itself, so callers must not change it.
        return encoded;
    }

    /** No constructor here loads a private key. */
    public boolean hasPrivateKey() {
        return false;
    }

    public boolean isPkcs11() {
        return false;
    }

    public Object getX509() {
        return x509;
    }
}
