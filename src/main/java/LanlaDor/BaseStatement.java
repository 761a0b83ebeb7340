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

    protected Cursor openCursor() throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }

    public int flags() {
        throw new UnsupportedOperationException("engine-base");
    }

    public void close() throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }

    public StatementType getType() {
        throw new UnsupportedOperationException("engine-base");
    }

    public boolean isProcedureCall() {
        throw new UnsupportedOperationException("engine-base");
    }

    /** The query part, which names the statement's table. */
    public SelectStatement getQuery() {
        throw new UnsupportedOperationException("engine-base");
    }

    /** The parsed statement (a SelectStatement for SELECT). */
    public Object getParsed() {
        throw new UnsupportedOperationException("engine-base");
    }

    /** For a procedure call: the procedure, whose output columns are the result's. */
    public TableReference getProcedureResultTable() throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }
}
