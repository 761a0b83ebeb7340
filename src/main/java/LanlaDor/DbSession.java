/*
 * Wraps a target JDBC connection. Transaction control passes straight through to it;
 * ConstraintControl turns auto-commit off, then commits or rolls back. prepareUpsert builds one
 * statement whose ? markers follow the column order, and bindValues fills them from a row's values
 * in that same order.
 */
package LanlaDor;

import java.sql.Connection;
import java.sql.PreparedStatement;

/** A session on a target JDBC database that rows are loaded into. */
public class DbSession {
    private final Connection connection;
    private final String name;

    public DbSession(Connection connection, String name) {
        this.connection = connection;
        this.name = name;
    }

    /**
     * Returns the connection itself, so callers that lock on it share one monitor for each
     * connection.
     */
    public Object getLock() {
        return connection;
    }

    public boolean isAutoCommit() throws Exception {
        return connection.getAutoCommit();
    }

    void setAutoCommit(boolean autoCommit) throws Exception {
        connection.setAutoCommit(autoCommit);
    }

    void commit() throws Exception {
        connection.commit();
    }

    void rollback() throws Exception {
        connection.rollback();
    }

    /** A JDBC database takes no table lock for an update: nothing to begin. */
    public void beginUpdate(TableReference table) throws Exception {
    }

    public void endUpdate(TableReference table) throws Exception {
    }

    public String getName() {
        return name;
    }

    /** A standard MERGE on the key columns (indexes into columns), or a plain INSERT without keys. */
    public PreparedStatement prepareUpsert(TableReference table, ColumnInfo[] columns, Integer[] keys) throws Exception {
        // The name is schema-qualified when a schema is set; names go into the SQL as given, with
        // no quoting.
        String target = (table.getSchema() == null ? "" : table.getSchema() + ".") + table.getName();
        StringBuilder names = new StringBuilder(), marks = new StringBuilder(), on = new StringBuilder(), set = new StringBuilder(), source = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            String column = columns[i].name, separator = i == 0 ? "" : ", ";
            names.append(separator).append(column);
            marks.append(separator).append('?');
            source.append(separator).append("s.").append(column);
            // keys holds column positions, not names; a null array means no key columns.
            boolean key = keys != null && java.util.Arrays.asList(keys).contains(i);
            (key ? on : set).append(key ? (on.length() == 0 ? "" : " AND ") : (set.length() == 0 ? "" : ", ")).append("t.").append(column).append(" = s.").append(column);
        }
        // With no key columns (keys is null, or none matches a position) a plain INSERT is used,
        // so existing rows are never matched.
        if (on.length() == 0)
            return connection.prepareStatement("INSERT INTO " + target + " (" + names + ") VALUES (" + marks + ")");
        // When every column is a key the SET list is empty and the WHEN MATCHED clause is left
        // out, so matched rows stay unchanged.
        return connection.prepareStatement("MERGE INTO " + target + " t USING (VALUES (" + marks + ")) s (" + names + ") ON (" + on + ")"
                + (set.length() == 0 ? "" : " WHEN MATCHED THEN UPDATE SET " + set)
                + " WHEN NOT MATCHED THEN INSERT (" + names + ") VALUES (" + source + ")");
    }

    public void bindValues(PreparedStatement statement, Object[] values) throws Exception {
        // JDBC parameters count from 1, so value i binds marker i+1.
        for (int i = 0; i < values.length; i++)
            statement.setObject(i + 1, values[i]);
    }
}
