package LanlaDor;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * What signs a record: the signer's certificate and private key, and a JCA signature algorithm such as
 * SHA256withRSA.
 */
public class RecordProperties {

    final X509Certificate certificate;
    final PrivateKey privateKey;
    final String signatureAlgorithm;

    /**
     * The three values are stored as given, without any check.
     */
    public RecordProperties(X509Certificate certificate, PrivateKey privateKey, String signatureAlgorithm) {
        this.certificate = certificate;
        this.privateKey = privateKey;
        this.signatureAlgorithm = signatureAlgorithm;
    }
}
