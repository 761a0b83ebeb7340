package LanlaDor;

import java.util.Hashtable;

/** A connection's own settings: its properties, read like a header table (names in lower case). */
public class ConnectionSettings extends HeaderSettings {
    public ConnectionSettings(Hashtable headers, JsonConnection owner) {
        super(headers, owner);
    }

    /** The property named like the key, or the default. */
    @Override
    public String getString(ConfigKeys key, String defaultValue) {
        return StringUtil.orDefault(getHeader(key.name()), defaultValue);
    }
}
