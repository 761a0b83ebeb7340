/*
 * A BaseEntry that also stores a label given at construction.
 */
package LanlaDor;

class KeyedEntry extends BaseEntry {
    private String label = "";

    public KeyedEntry(Object K, Object V, Scope Parent, String label) {
        super(K, V, Parent);
        this.label = label;
    }
}
