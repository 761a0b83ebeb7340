package LanlaDor;

/**
 * A key/value entry in a scope.
 */
class BaseEntry {

    final Object key;
    Object value;
    /**
     * The scope that holds this entry; of the fields, only value can change.
     */
    final Scope parent;

    BaseEntry(Object key, Object value, Scope parent) {
        this.key = key;
        this.value = value;
        this.parent = parent;
    }
}
