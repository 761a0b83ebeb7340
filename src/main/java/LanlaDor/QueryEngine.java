package LanlaDor;

import java.util.List;

/** Runs SQL text over a connection. */
public class QueryEngine {
    private final JsonConnection connection;
    private final QueryContext context;

    public QueryEngine(JsonConnection connection) {
        this.connection = connection;
        context = new QueryContext(connection);
    }

    /** Parses the text, rewrites each statement with the connection's settings, and runs the first; Cursor.nextResult runs the next. */
    public Cursor execute(String sql, Object[] parameters) throws Exception {
        List<SqlStatement> statements = new SqlParser(context, sql, parameters).parse();
        DateFunctionRewriter rewriter = new DateFunctionRewriter();
        rewriter.setOptions(connection.getConnectionSettings());
        // Every statement is rewritten before any of them runs.
        for (SqlStatement statement : statements)
            rewriter.rewrite(statement.getQuery());
        // A single statement runs alone; several are wrapped, in order, in a SequenceStatement.
        BaseStatement statement = statements.size() == 1 ? statements.get(0) : new SequenceStatement(context, statements.toArray(new BaseStatement[0]));
        // Moves onto the first statement, so execute runs it.
        if (statement instanceof SequenceStatement)
            ((SequenceStatement) statement).moveNext();
        return statement.execute(new ExecutionContext(connection, new Row(), statement, null));
    }
}
