/*
 * A collection viewed two ways, as its keys and as its values.
 */
package LanlaDor;

import java.util.Collection;

public interface KeyedCollection<K, V> {
    Collection<K> keyCollection();

    Collection<V> values();
}
