package LanlaDor;

import java.util.Map;
import java.util.TreeMap;

/**
 * A settings store: text values by case-insensitive name.
 */
public class ConfigBase {

    /**
     * Keys are case-insensitive: "Url" and "URL" name one setting, and a later put replaces it.
     */
    private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    protected void put(String name, Object value) {
        // Values are stored as text, so a null becomes "null" and is never reported as unknown.
        values.put(name, String.valueOf(value));
    }

    /** The value of a setting; an unknown name raises. */
    public String getProperty(String name) throws ApiException {
        String value = values.get(name);
        if (value == null) throw new ApiException(201, "Unknown property: " + name);
        return value;
    }

    public void h(String value) {
        put("TextH", value);
    }
}
