package LanlaDor;

/** The result columns an operation fills for each row it reads. */
public class ResultSet2 {
    final ColumnInfo[] columns;

    public ResultSet2(ColumnInfo[] columns) {
        this.columns = columns;
    }

    public ResultSet2(ResultSetMetadata metadata) {
        this.columns = new ColumnInfo[metadata.getColumnCount()];
        for (int i = 0; i < columns.length; i++)
            columns[i] = metadata.getColumn(i);
    }
}
