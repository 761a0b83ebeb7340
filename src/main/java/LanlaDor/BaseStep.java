package LanlaDor;

import java.util.Vector;

/** Base of the provider's row operations, with the workers that read a JSON document into rows. */
public abstract class BaseStep extends ProviderOperationBase implements Executable {
    protected Row m_oProperties;
    protected Row params;
    protected ExecutionContext m_oOutput;
    protected ExecutionContext output;
    protected Connection2 m_oConnection;
    protected Connection2 provider;
    protected BaseStatement m_oStatement;
    protected boolean m_bLiveQuery;
    protected Cursor m_oCursor;
    protected RowSource m_oFetchSource;
    protected ResultHandler rowHandler;

    public abstract String getDescription();

    public abstract void execute(ExecutionContext context) throws JsonException;

    public void init(ExecutionContext context) {
        initialize(context);
        m_oConnection = provider = connection;
        m_oStatement = context.getStatement();
        prepare(environment, parameters);
    }

    public void prepare(ExecutionContext context) {
        init(context);
    }

    public void prepare(ExecutionContext out, Row properties) {
        m_oOutput = output = out;
        m_oProperties = params = properties;
    }

    protected void processFilteredResults(ExecutionContext out, Vector includedFields, ResultSet2 resultSet, Row props, ResultHandler handler) throws JsonException {
        throw new UnsupportedOperationException("engine-base");
    }

    protected void processResults(ExecutionContext out, ResultSet2 resultSet, Row props, ResultHandler handler) throws JsonException {
        processFilteredResults(out, new Vector(), resultSet, props, handler);
    }

    protected void processProcedureResults(ExecutionContext out, ResultSet2 resultSet, Row props, ResultHandler handler) throws JsonException {
        processFilteredResults(out, new Vector(), resultSet, props, handler);
    }

    protected String resolveJsonPath(Row props, String defaultPath) {
        throw new UnsupportedOperationException("engine-base");
    }

    protected String configureTablePaths(Row props, String tableJsonPath, String jsonPath, String schema, String childPath, String dataModel) {
        throw new UnsupportedOperationException("engine-base");
    }

    /** Errors are thrown to the caller, never pushed as rows. */
    protected boolean shouldPushErrors(ExecutionContext out, Row props) {
        return false;
    }

    protected void fetchPage(Row props, int pageSize) throws JsonException {
        throw new UnsupportedOperationException("engine-base");
    }

    protected void resumeOperation(Executable operation) throws JsonException {
        operation.execute(m_oOutput);
    }
}
