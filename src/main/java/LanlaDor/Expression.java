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
        // Parse nodes hold no attached handles, so any attach fails and names the node.
        throw new UnsupportedOperationException("Nothing can be attached to " + getLabel());
    }

    /** True for a condition, whose value is TRUE, FALSE or NULL. */
    public boolean isCondition() {
        return false;
    }

    /** The node's label, e.g. a column's name. */
    public String getLabel() {
        return getClass().getSimpleName();
    }

    /** Binds the evaluation environment; plain nodes need none. */
    public void bind(Visitor visitor) throws Exception {
    }

    public EvalResult evaluate(EvalContext context) throws Exception {
        // Both evaluate and d forward to compute, which subclasses override.
        return compute(context);
    }

    protected EvalResult compute(EvalContext context) throws Exception {
        // A node that cannot be evaluated on a row keeps this version, so evaluating it fails with
        // a JsonException naming the node.
        throw new JsonException("SQL", "Cannot evaluate " + getLabel() + " here.");
    }

    public EvalResult d(EvalContext context) throws Exception {
        return evaluate(context);
    }

    public ColumnInfo getColumnInfo(int dialect, int op) {
        return columnInfo(dialect, op);
    }

    protected ColumnInfo columnInfo(int dialect, int op) {
        // By default op is ignored and the column comes from the label alone.
        return ownColumnInfo(dialect);
    }

    /** The result column of this node. */
    protected ColumnInfo ownColumnInfo(int dialect) {
        ColumnInfo column = new ColumnInfo();
        column.name = getLabel();
        return column;
    }

    @Override
    public DataType getResultType() {
        // The default result type is text; FilterNode overrides it.
        return DataType.STRING;
    }
}
