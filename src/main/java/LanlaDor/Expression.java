package LanlaDor;

/** A node of a parsed statement; every node can be evaluated against a row. */
public abstract class Expression extends AbstractHandle implements ExprFactory, ParseNode {
    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException("engine-base");
    }

    @Override
    public Target copyTarget() {
        throw new UnsupportedOperationException("engine-base");
    }

    @Override
    public Object clone() {
        throw new UnsupportedOperationException("engine-base");
    }

    @Override
    protected void attach(AbstractHandle obj) {
        throw new UnsupportedOperationException("engine-base");
    }

    public boolean k() {
        throw new UnsupportedOperationException("engine-base");
    }

    public String n() {
        throw new UnsupportedOperationException("engine-base");
    }

    public void a(Visitor visitor) throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }

    public EvalResult e(EvalContext context) throws Exception {
        return a(context);
    }

    protected EvalResult a(EvalContext context) throws Exception {
        throw new UnsupportedOperationException("engine-base");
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

    protected ColumnInfo c(int dialect) {
        throw new UnsupportedOperationException("engine-base");
    }

    @Override
    public DataType getResultType() {
        throw new UnsupportedOperationException("engine-base");
    }
}
