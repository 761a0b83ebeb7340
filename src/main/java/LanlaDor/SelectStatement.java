package LanlaDor;

/** A parsed SELECT: its select list, table and WHERE condition. */
public class SelectStatement extends QueryExpression {
    private final TableReference table;
    private final ColumnRef[] columns;

    public SelectStatement(TableReference table, ColumnRef[] columns) {
        this.table = table;
        this.columns = columns;
    }

    public TableReference getTable() {
        return table;
    }

    public ColumnRef[] getColumns() {
        return columns;
    }

    public ColumnRef[] getSelectItems() {
        return getColumns();
    }

    public Condition getWhere() {
        throw new UnsupportedOperationException("engine-base");
    }

    public TableReference[] getTables() {
        throw new UnsupportedOperationException("engine-base");
    }
}
