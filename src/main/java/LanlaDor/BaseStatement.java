package LanlaDor;

/** A parsed statement that runs against a connection. */
public abstract class BaseStatement {
    protected QueryContext context;
    protected Object descriptor;
    protected Object[] parameters;
    protected Object options;
    protected ExecutionContext executionContext;

    public Object getDescriptor() {
        return descriptor;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public Object getOptions() {
        return options;
    }

    public abstract Cursor execute(ExecutionContext context) throws Exception;

    /** The cursor of the statement run on its execution context. */
    protected Cursor openCursor() throws Exception {
        return execute(executionContext);
    }

    /** 1 when the statement changes data. */
    public int flags() {
        // Only SELECT counts as leaving data unchanged; every other type gives 1.
        return getType() == StatementType.SELECT ? 0 : 1;
    }

    /** A statement holds nothing open once its cursor is made. */
    public void close() throws Exception {
    }

    public StatementType getType() {
        // SELECT unless a subclass overrides this, so flags() is 0 by default.
        return StatementType.SELECT;
    }

    public boolean isProcedureCall() {
        return false;
    }

    /** The query part, which names the statement's table. */
    public SelectStatement getQuery() {
        return null;
    }

    /** The parsed statement (a SelectStatement for SELECT). */
    public Object getParsed() {
        return getQuery();
    }

    /** For a procedure call: the procedure, whose output columns are the result's. */
    public TableReference getProcedureResultTable() throws Exception {
        // Null for other statements; a subclass whose isProcedureCall is true must also return a
        // query from getQuery.
        return isProcedureCall() ? getQuery().getTable() : null;
    }
}
