package LanlaDor;

/** Localized message texts; the built-in language is the only one, so a text is its own translation. */
public final class Messages {
    private Messages() {}

    /**
     * Returns the argument unchanged, so null gives null.
     */
    public static String get(String text) {
        return text;
    }
}
