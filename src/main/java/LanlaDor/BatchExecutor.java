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

    protected LoadResult load(PreparedStatement statement, Cursor rows, ColumnInfo[] columns, Integer[] keys, LoadOptions options) throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }
}
