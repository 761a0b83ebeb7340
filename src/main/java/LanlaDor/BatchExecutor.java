package LanlaDor;

import java.sql.PreparedStatement;

/** Loads a cursor's rows into a table of a target database in batches. */
public abstract class BatchExecutor {
    protected DbSession session;
    protected TraceLog logger;

    public BatchExecutor(DbSession session, TraceLog logger, int mode) {
        this.session = session;
        this.logger = logger;
    }

    public abstract LoadResult executeUpsert(Cursor rows, TableReference table, ColumnInfo[] columns, Integer[] keys, LoadOptions options) throws Exception;

    protected abstract String buildSql(TableReference table, ColumnInfo[] columns, Integer[] keys, LoadOptions options) throws Exception;

    protected abstract PreparedStatement prepareStatement(TableReference table, ColumnInfo[] columns, Integer[] keys, LoadOptions options) throws Exception;

    protected abstract void addToBatch(PreparedStatement statement, Object[] values, int[] types) throws Exception;

    /** Sends each row's values of the columns (found by name in the cursor) in batches of options.batchSize. */
    protected LoadResult load(PreparedStatement statement, Cursor rows, ColumnInfo[] columns, Integer[] keys, LoadOptions options) throws Exception {
        int[] index = new int[columns.length], types = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // Columns are matched by name before any row is read, so an unknown column fails
            // before anything is sent.
            index[i] = EvalContext.indexOf(rows.getColumns(), columns[i].name);
            if (index[i] < 0)
                throw new JsonException("SQL", "Unknown column: " + columns[i].name);
            types[i] = columns[i].getDataType();
        }
        LoadResult result = new LoadResult();
        int pending = 0;
        while (rows.next()) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                values[i] = rows.getValue(index[i]);
            addToBatch(statement, values, types);
            // rows counts the rows added and batches counts executeBatch calls; for example, 250
            // rows at batchSize 100 give 3 batches.
            result.rows++;
            // a batch size of 0 never matches: all rows go in the last batch
            if (++pending == options.batchSize) {
                statement.executeBatch();
                result.batches++;
                pending = 0;
            }
        }
        // Sends the remainder, so a partial last batch is not lost.
        if (pending > 0) {
            statement.executeBatch();
            result.batches++;
        }
        return result;
    }
}
