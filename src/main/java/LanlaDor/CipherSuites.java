package LanlaDor;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * The cipher suites the JSSE supports.
 */
final class CipherSuites {

    private CipherSuites() {}

    /** A positive number for a supported suite (in FIPS mode AES suites only), else 0. */
    static int lookup(String name, boolean fips) {
        List<String> suites = Arrays.asList(((SSLServerSocketFactory) SSLServerSocketFactory.getDefault()).getSupportedCipherSuites());
        // An unknown name gives indexOf -1, which the + 1 turns into 0; the first supported suite
        // gives 1. In FIPS mode a name without "_AES_" is 0 without any lookup.
        return fips && !name.contains("_AES_") ? 0 : suites.indexOf(name) + 1;
    }
}
