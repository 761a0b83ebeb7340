/*
 * Split a "Name: value" line at its first colon and trim both parts; a line without a colon gives
 * "" for both.
 */
package LanlaDor;

/**
 * Splits an HTTP header line "Name: value".
 */
final class HeaderUtil {

    private HeaderUtil() {}

    static String name(String line) {
        int colon = line.indexOf(':');
        return colon < 0 ? "" : line.substring(0, colon).trim();
    }

    static String value(String line) {
        int colon = line.indexOf(':');
        return colon < 0 ? "" : line.substring(colon + 1).trim();
    }
}
