package LanlaDor;

/** The result columns an operation fills for each row it reads. */
public class ResultColumns {
    final ColumnInfo[] columns;

    /**
     * Keeps the given array itself, so later changes to that array show through here.
     */
    public ResultColumns(ColumnInfo[] columns) {
        this.columns = columns;
    }

    /**
     * Copies the metadata's columns in order, reading them from index 0.
     */
    public ResultColumns(ResultSetMetadata metadata) {
        this.columns = new ColumnInfo[metadata.getColumnCount()];
        for (int i = 0; i < columns.length; i++)
            columns[i] = metadata.getColumn(i);
    }
}
