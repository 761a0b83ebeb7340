package LanlaDor;

import java.util.Arrays;
import java.util.Vector;

/**
 * Certificate chain helpers.
 */
final class CertUtil {

    private CertUtil() {}

    /**
     * Orders a chain of CertEntry leaf first, each next one the issuer of the one before, and
     * drops duplicates; certificates outside that chain follow in their order.
     */
    static void normalize(Vector certs) {
        Vector<CertEntry> rest = new Vector<>();
        for (Object o : certs) {
            // Duplicates are found by identical encoded bytes, and the first copy keeps its place.
            if (rest.stream().noneMatch(c -> Arrays.equals(c.encoded, ((CertEntry) o).encoded))) rest.add((CertEntry) o);
        }
        certs.clear();
        // The leaf issues none of the others.
        CertEntry next = rest.stream().filter(c -> rest.stream().noneMatch(o -> o != c
                && o.x509.getIssuerX500Principal().equals(c.x509.getSubjectX500Principal()))).findFirst().orElse(null);
        while (next != null) {
            CertEntry current = next;
            rest.remove(current);
            certs.add(current);
            // Follows issuer links until none match; a self-signed root ends the walk because it
            // has already been removed.
            next = rest.stream().filter(c -> c.x509.getSubjectX500Principal().equals(current.x509.getIssuerX500Principal())).findFirst().orElse(null);
        }
        // Certificates off the chain keep their input order at the end, as do all of them when
        // none is a leaf.
        certs.addAll(rest);
    }
}
