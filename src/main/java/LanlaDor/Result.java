package LanlaDor;

import java.util.List;

/** The rows of a table and their columns; row values are text. */
public interface Result {
    /**
     * One entry per column that the rows' values belong to.
     */
    ColumnInfo[] getColumns();

    /**
     * Each row holds its values as text.
     */
    List<Row> getRows();
}
