package LanlaDor;

import java.util.LinkedHashMap;
import java.util.Map;

/** A small thread-safe cache that drops the least recently used entry past its size. */
public class LruCache<K, V> {
    /**
     * Access order (true) moves an entry to the end on get, so the eldest is the least recently
     * used.
     */
    private final Map<K, V> map = new LinkedHashMap<K, V>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // A fixed cap: the 501st entry evicts the eldest.
            return size() > 500;
        }
    };

    /** On a hit, out[0] gets the value and the result is true. */
    public synchronized boolean tryGet(K key, V[] out) {
        V v = map.get(key);
        // A stored null value would look like a miss.
        if (v != null)
            out[0] = v;
        return v != null;
    }

    public synchronized void put(K key, V value) {
        map.put(key, value);
    }
}
