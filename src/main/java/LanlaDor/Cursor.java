package LanlaDor;

/** The rows of a statement's result, read forward. */
public class Cursor {
    public ColumnInfo[] getColumns() {
        throw new UnsupportedOperationException("engine-base");
    }

    public boolean next() throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }

    /** The value of a column (0-based) of the current row. */
    public Object getValue(int column) {
        throw new UnsupportedOperationException("engine-base");
    }

    /** The rows a statement changed, -1 when its result is rows. */
    public int getUpdateCount() {
        throw new UnsupportedOperationException("engine-base");
    }

    /** Moves to the next statement's result. */
    public boolean nextResult() throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }

    public void close() {
        throw new UnsupportedOperationException("engine-base");
    }

    public boolean hasNextPage() {
        throw new UnsupportedOperationException("engine-base");
    }
}
