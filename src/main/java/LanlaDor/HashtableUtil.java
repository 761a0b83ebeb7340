package LanlaDor;

import java.util.Hashtable;

/** Hashtable access that skips null keys and values, which a Hashtable rejects. */
final class HashtableUtil {

    private HashtableUtil() {
    }

    /**
     * A null key or value stores nothing, without an exception.
     */
    static void put(Hashtable table, Object key, Object value) {
        if (key != null && value != null)
            table.put(key, value);
    }

    /**
     * A null key gives null instead of an exception.
     */
    static Object get(Hashtable table, Object key) {
        return key == null ? null : table.get(key);
    }
}
