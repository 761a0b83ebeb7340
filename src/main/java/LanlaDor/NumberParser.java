/*
 * Static number helpers: tryParse returns success and leaves the value in out[0], while
 * reportInvalid always throws.
 */
package LanlaDor;

public final class NumberParser {
    private NumberParser() {}

    public static boolean tryParse(String text, double[] out) {
        try {
            out[0] = Double.parseDouble(text.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void reportInvalid(String function, String text) throws JsonException {
        throw new JsonException(function, "Invalid number for " + function + ": " + text);
    }
}
