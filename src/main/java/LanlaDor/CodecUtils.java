package LanlaDor;

import java.util.concurrent.ThreadLocalRandom;

/** Random choices for protocol encoders. */
final class CodecUtils {

    private CodecUtils() {
    }

    /** A random int from 0 up to, not including, n. */
    static int randomInt(int n) {
        // The bound must be positive; 0 or less throws IllegalArgumentException.
        return ThreadLocalRandom.current().nextInt(n);
    }
}
