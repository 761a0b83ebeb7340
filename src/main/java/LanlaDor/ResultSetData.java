package LanlaDor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** The columns and rows behind a JDBC result set: an engine cursor and the statement it came from. */
public class ResultSetData {
    private final ColumnInfo[] columns;
    private final TableInfo tableInfo;
    private final Cursor cursor;
    private final StatementBase owner;

    public ResultSetData(ColumnInfo[] columns, TableInfo tableInfo, Cursor cursor, StatementBase owner) {
        this.columns = columns;
        this.tableInfo = tableInfo;
        this.cursor = cursor;
        this.owner = owner;
    }

    public ColumnInfo[] getColumns() { return columns; }
    public TableInfo getTableInfo() { return tableInfo; }

    /** The statement that produced the rows; null for catalogue results. */
    public StatementBase getOwner() { return owner; }

    /**
     * Advances the engine cursor; the returned flag is the cursor's own.
     */
    public boolean next() throws Exception {
        return cursor.next();
    }

    /** The value of a column (0-based) of the current row. */
    public Object getValue(int column) { return cursor.getValue(column); }

    /** Reads the rest of a result set's rows into memory, each value as getObject gives it. */
    public static List<Object[]> rows(ResultSet rs) throws SQLException {
        // The column count is read once. getObject is 1-based, so array slot i holds column i + 1.
        int count = rs.getMetaData().getColumnCount();
        List<Object[]> rows = new ArrayList<>();
        // Reads from the current position on, so rows the caller has already moved past are not
        // included.
        while (rs.next()) {
            Object[] row = new Object[count];
            for (int i = 0; i < count; i++)
                row[i] = rs.getObject(i + 1);
            rows.add(row);
        }
        return rows;
    }
}
