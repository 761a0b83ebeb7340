package LanlaDor;

/**
 * Signature algorithm names and their internal codes (the index in NAMES).
 */
public final class AlgorithmNames {

    /**
     * Each name's index is its code, so sha1 is 0 and sha512 is 4; only appending keeps existing
     * codes stable.
     */
    private static final String[] NAMES = {"sha1", "md5", "sha256", "sha384", "sha512"};

    private AlgorithmNames() {}

    public static String nameOf(int code) {
        return NAMES[code];
    }

    /** The code of a name, in any case. */
    public static int codeOf(String name) throws MessageException {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(name)) return i;
        }
        throw new MessageException(202, "Unsupported signature algorithm: " + name);
    }
}
