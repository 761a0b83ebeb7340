/*
 * A Result whose rows and column descriptions are supplied ready-made at construction and handed
 * back as given, alongside the query context they came from.
 */
package LanlaDor;

import java.util.List;

public class ListResult implements Result {
    private final QueryContext context;
    private final List<Row> rows;
    private final ColumnInfo[] columns;

    public ListResult(QueryContext context, List rows, ColumnInfo[] columns) {
        this.context = context;
        this.rows = rows;
        this.columns = columns;
    }

    @Override
    public ColumnInfo[] getColumns() {
        return columns;
    }

    @Override
    public List<Row> getRows() {
        return rows;
    }
}
