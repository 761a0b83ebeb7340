package LanlaDor;

public enum LogCategory {
    SQL;

    /** The log line prefix for this category and a source name, e.g. "[SQL|db]". */
    public String tag(String source) {
        // A null source goes through string concatenation, giving "[SQL|null]".
        return "[" + name() + "|" + source + "]";
    }
}
