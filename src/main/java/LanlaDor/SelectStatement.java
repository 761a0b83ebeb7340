package LanlaDor;

import java.util.ArrayList;
import java.util.List;

/** A parsed SELECT: its select list, table and WHERE condition. */
public class SelectStatement extends QueryExpression {
    private final TableReference table;
    private final ColumnRef[] columns;
    /**
     * Null when there is no WHERE clause. SqlParser sets it directly.
     */
    Condition where;
    /** The ORDER BY keys, each descending or not. */
    final List<Expression> orderBy = new ArrayList<>();
    /**
     * Entry i says whether orderBy key i sorts descending. SqlParser adds to both lists together,
     * so they stay the same length.
     */
    final List<Boolean> descending = new ArrayList<>();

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

    public Condition getWhere() {
        return where;
    }

    /**
     * Always one element, because a select has exactly one table.
     */
    public TableReference[] getTables() {
        return new TableReference[] {table};
    }
}
