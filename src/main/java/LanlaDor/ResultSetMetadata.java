/*
 * Keeps its own copy of a list of ColumnInfo and reads names and types by 0-based index, so
 * removing a column by name edits only that copy.
 */
package LanlaDor;

import java.util.ArrayList;
import java.util.List;

/** The columns of a script's api:info: inputs (kind 1) and outputs or result columns (kind 6). */
public class ResultSetMetadata {
    private final List<ColumnInfo> columns;

    public ResultSetMetadata(List<ColumnInfo> columns) {
        this.columns = new ArrayList<>(columns);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public ColumnInfo getColumn(int index) {
        return columns.get(index);
    }

    public int getColumnType(int index) {
        return columns.get(index).columnType;
    }

    public String getColumnName(int index) {
        return columns.get(index).name;
    }

    public void removeColumn(String name) {
        // Drops every column whose name matches, ignoring case; a null name matches none.
        columns.removeIf(c -> c.name.equalsIgnoreCase(name));
    }
}
