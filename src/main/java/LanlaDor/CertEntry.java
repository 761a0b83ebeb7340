package LanlaDor;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * One certificate of a chain: its DER bytes and parsed form.
 */
class CertEntry {

    final byte[] encoded;
    final X509Certificate x509;

    CertEntry(byte[] encoded) throws CertificateException {
        this.encoded = encoded;
        // Bytes that are not X.509 throw CertificateException, so every entry has a parsed form.
        x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }
}
