package LanlaDor;

import java.util.List;

/** The rows of a statement's result, read forward. */
public class Cursor {
    private ColumnInfo[] columns;
    private List<Object[]> rows;
    private int updateCount;
    /**
     * -1 is before the first row, so next() must be called before getValue.
     */
    private int position = -1;

    protected Cursor() {
    }

    public Cursor(ColumnInfo[] columns, List<Object[]> rows, int updateCount) {
        this.columns = columns;
        this.rows = rows;
        this.updateCount = updateCount;
    }

    public ColumnInfo[] getColumns() {
        return columns;
    }

    public boolean next() throws Exception {
        // With no rows (an update result) or after close, next() is always false.
        return rows != null && ++position < rows.size();
    }

    /** The value of a column (0-based) of the current row. */
    public Object getValue(int column) {
        // Reading before next() or past the last row throws IndexOutOfBoundsException.
        return rows.get(position)[column];
    }

    /** The rows a statement changed, -1 when its result is rows. */
    public int getUpdateCount() {
        return updateCount;
    }

    /** Moves to the next statement's result; one statement has one result. */
    public boolean nextResult() throws Exception {
        return false;
    }

    public void close() {
        // Dropping the rows makes every later next() return false.
        rows = null;
    }

    /** Every row is read when the cursor is made: no page follows. */
    public boolean hasNextPage() {
        return false;
    }
}
