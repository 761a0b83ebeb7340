package LanlaDor;

import java.util.Vector;

/**
 * Splits a header block into "Name: value" lines (RFC 5322 2.2): CRLF or LF ends a line, a line that starts
 * with a space or tab continues the one before, and lines without a colon are skipped.
 */
public final class HeaderParser {

    private HeaderParser() {}

    public static void parse(Vector out, String text) {
        String current = null;
        for (String line : text.split("\r?\n")) {
            // A folded line is appended with its leading whitespace kept.
            if (current != null && !line.isEmpty() && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                current += line;
                continue;
            }
            // add ignores the null held before the first line.
            add(out, current);
            current = line;
        }
        add(out, current);
    }

    private static void add(Vector out, String line) {
        int colon = line == null ? -1 : line.indexOf(':');
        // colon > 0 also drops lines that start with a colon, since their name would be empty.
        if (colon > 0) out.add(line.substring(0, colon).trim() + ": " + line.substring(colon + 1).trim());
    }
}
