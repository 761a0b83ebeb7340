package LanlaDor;

/** Runs SQL text over a connection. */
public class QueryEngine {
    public QueryEngine(Connection2 connection) {
        throw new UnsupportedOperationException("engine-base");
    }

    public Cursor execute(String sql, Object[] parameters) throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }
}
