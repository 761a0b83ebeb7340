/*
 * Base for system tables: a subclass receives the query context and column layout at construction
 * and builds its Result in execute. The name fields and error handler start null and are left to
 * subclasses.
 */
package LanlaDor;

/** A system table whose rows come from the connection's metadata. */
public abstract class MetadataTable {
    protected QueryContext context;
    protected ColumnInfo[] columns;
    protected String tableName;
    protected String name;
    protected ErrorHandler errorHandler;

    public MetadataTable(QueryContext context, ColumnInfo[] columns) {
        this.context = context;
        this.columns = columns;
    }

    public QueryContext getSource() {
        return context;
    }

    public abstract Result execute() throws Exception;
}
