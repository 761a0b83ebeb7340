package LanlaDor;

/** A node of a parsed statement; every node can be evaluated against a row. */
public abstract class Expression extends AbstractHandle implements ExprFactory, ParseNode {
    @Override
    public boolean isEmpty() {
        return false;
    }

    /** A node is no copy target. */
    @Override
    public Target copyTarget() {
        return null;
    }

    /** Nodes are shared, not copied: rewrites replace them. */
    @Override
    public Object clone() {
        throw new UnsupportedOperationException("A parse node is not copied.");
    }

    @Override
    protected void attach(AbstractHandle obj) {
        throw new UnsupportedOperationException("Nothing can be attached to " + n());
    }

    /** True for a condition, whose value is TRUE, FALSE or NULL. */
    public boolean k() {
        return false;
    }

    /** The node's label, e.g. a column's name. */
    public String n() {
        return getClass().getSimpleName();
    }

    /** Binds the evaluation environment; plain nodes need none. */
    public void a(Visitor visitor) throws Exception {
    }

    public EvalResult e(EvalContext context) throws Exception {
        return a(context);
    }

    protected EvalResult a(EvalContext context) throws Exception {
        throw new JsonException("SQL", "Cannot evaluate " + n() + " here.");
    }

    public EvalResult d(EvalContext context) throws Exception {
        return e(context);
    }

    public ColumnInfo b(int dialect, int op) {
        return a(dialect, op);
    }

    protected ColumnInfo a(int dialect, int op) {
        return c(dialect);
    }

    /** The result column of this node. */
    protected ColumnInfo c(int dialect) {
        ColumnInfo column = new ColumnInfo();
        column.name = n();
        return column;
    }

    @Override
    public DataType getResultType() {
        return DataType.STRING;
    }
}
