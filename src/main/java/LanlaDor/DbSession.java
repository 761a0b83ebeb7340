package LanlaDor;

import java.sql.PreparedStatement;

/** A session on a target JDBC database that rows are loaded into. */
public class DbSession {
    public Object getLock() {
        throw new UnsupportedOperationException("engine-base");
    }

    public boolean isAutoCommit() throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }

    public void beginUpdate(TableReference table) throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }

    public void endUpdate(TableReference table) throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }

    public String getName() {
        throw new UnsupportedOperationException("engine-base");
    }

    public PreparedStatement prepareUpsert(TableReference table, ColumnInfo[] columns, Integer[] keys) throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }

    public void bindValues(PreparedStatement statement, Object[] values) throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }
}
