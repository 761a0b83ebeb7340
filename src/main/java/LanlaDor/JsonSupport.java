package LanlaDor;

import java.util.concurrent.atomic.AtomicLong;

/** Lookups the JSON provider's operations share. */
public final class JsonSupport {
    private static final AtomicLong iterators = new AtomicLong();

    private JsonSupport() {}

    /** A key that no other read of this process uses, for the state store. */
    public static String getIteratorId(ExecutionContext context, Row props) {
        return Long.toString(iterators.incrementAndGet());
    }

    public static ColumnInfo[] getColumns(Connection2 connection, String catalog, String schema, String table) throws JsonException {
        return connection.getColumns(catalog, schema, table);
    }

    /** The table's metadata; throws when the connection has no such table. */
    public static TableMetadata getTableMetadata(ExecutionContext context, String table, boolean useCache) throws JsonException {
        return context.getConnection().getTable(table);
    }

    public static TableMetadata loadTableMetadata(ExecutionContext context, String table, boolean useCache) throws JsonException {
        return getTableMetadata(context, table, useCache);
    }
}
