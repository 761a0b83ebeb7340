package LanlaDor;

/**
 * Certificate constants.
 */
final class CertConstants {

    /** A trusted certificate with these bytes accepts any server certificate. */
    static final byte[] ANY = {'*'};

    private CertConstants() {}
}
