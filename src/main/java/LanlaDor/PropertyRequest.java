package LanlaDor;

/**
 * One get or set of a named property: "Name", "Name[key]", "Name=value" or "Name[key]=value".
 */
public class PropertyRequest {

    private final String name;
    private final String key;
    private final String value;
    private final boolean get;

    /** Parses spec; without '=' it is a get. */
    public PropertyRequest(String spec) {
        // Only the first '=' splits, so a value may contain '='. "A=b=c" sets A to "b=c".
        int eq = spec.indexOf('=');
        get = eq < 0;
        // The name is trimmed, but the value is kept as given.
        String n = (get ? spec : spec.substring(0, eq)).trim();
        value = get ? "" : spec.substring(eq + 1);
        int open = n.indexOf('[');
        // open > 0 requires a name before '['. "[x]" and "A[x" stay whole as the name, with no
        // key.
        if (open > 0 && n.endsWith("]")) {
            // The key is not trimmed: "Name[ 2 ]" gives key " 2 ".
            key = n.substring(open + 1, n.length() - 1);
            n = n.substring(0, open);
        } else {
            key = null;
        }
        name = n;
    }

    /** Case-insensitive match against the name without its [key]. */
    public boolean is(String propertyName) {
        return name.equalsIgnoreCase(propertyName);
    }

    public boolean isGet() {
        return get;
    }

    public String getName() {
        return name;
    }

    /** The text between the brackets, or null. */
    public String getKey() {
        return key;
    }

    /** The numeric [index], or -1 when there is none. */
    public int getIndex() {
        // A non-numeric key throws NumberFormatException.
        return key == null ? -1 : Integer.parseInt(key.trim());
    }

    /** The value as given, untrimmed. */
    public String getValue() {
        return value;
    }

    public String getRaw() {
        return getValue();
    }

    public String getRawValue() {
        return getValue();
    }

    public String getString() {
        return value.trim();
    }

    public String getStringValue() {
        return getString();
    }

    public boolean getBoolean() {
        String v = getString();
        // true, 1, yes and on are matched case-insensitively. Anything else, including "", is
        // false.
        return v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on");
    }

    public int getInt() {
        // A narrowing cast: values outside the int range wrap, so 4294967297 gives 1.
        return (int) getLong();
    }

    public long getLong() {
        try {
            return Long.parseLong(getString());
        } catch (NumberFormatException e) {
            // An empty or non-numeric value fails here. The message quotes the value untrimmed.
            throw new ApiException(202, "Invalid value for " + name + ": " + value);
        }
    }
}
