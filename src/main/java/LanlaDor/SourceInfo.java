/*
 * Holds the TableReference that a node refers back to; the reference is fixed at construction.
 */
package LanlaDor;

public class SourceInfo {
    private final TableReference table;

    public SourceInfo(TableReference table) {
        this.table = table;
    }

    public TableReference getTable() {
        return table;
    }
}
