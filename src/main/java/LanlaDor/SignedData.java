package LanlaDor;

import java.util.Vector;

/**
 * The certificates of a PKCS#7 / CMS SignedData (RFC 5652).
 */
class SignedData {

    /**
     * Vector, so concurrent additions are synchronized; certificates keep the order they were
     * added.
     */
    final Vector<CertEntry> certs = new Vector<>();
}
