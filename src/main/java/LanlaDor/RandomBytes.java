/*
 * Hands out arrays of n random bytes, all drawn from one SecureRandom shared by every caller.
 */
package LanlaDor;

import java.security.SecureRandom;

/** Random bytes from a SecureRandom. */
final class RandomBytes {
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomBytes() {
    }

    static byte[] generate(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }
}
