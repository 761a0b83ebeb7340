package LanlaDor;

/** The statement a parameter list belongs to. */
public class ParameterContext {
    /**
     * The statement text, quoted in the invalid-index errors of ParameterMetaDataBase.
     */
    private final String sql;

    public ParameterContext(String sql) { this.sql = sql; }
    public String getSql() { return sql; }
}
