/*
 * A TreeMap whose key order comes from a Visitor: KeyComparator hands each pair of keys to the
 * first key's compareWith along with that Visitor. The map exposes its keys and values through
 * KeyedCollection.
 */
package LanlaDor;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeMap;

class ComparatorTreeMap<K extends SortKey, V> extends TreeMap<K, V> implements KeyedCollection<K, V> {
    public ComparatorTreeMap(Visitor ordering) {
        super(new KeyComparator(ordering));
    }

    @Override
    public Collection<K> keyCollection() {
        return super.keySet();
    }

    @Override
    public Collection<V> values() {
        return super.values();
    }

    public static class KeyComparator<K extends SortKey> implements Comparator {

        private Visitor ordering;

        public KeyComparator(Visitor ordering) {
            this.ordering = ordering;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return this.compareKeys((K)o1, (K)o2);
        }

        public int compareKeys(K k1, K k2) {
            // A null first key equals a null second key and sorts before any non-null key. A
            // non-null first key delegates even when the second key is null.
            return k1 == null ? (k2 == null ? 0 : Integer.MIN_VALUE + 1) : k1.compareWith(k2, this.ordering);
        }
    }
}
