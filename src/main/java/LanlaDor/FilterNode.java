package LanlaDor;

import java.util.List;

/** A node of the filter tree built over other expressions. */
public abstract class FilterNode extends Expression {
    private final String name;
    private final ExprFactory factory;

    protected FilterNode(String name, ExprFactory factory) {
        this.name = name;
        this.factory = factory;
    }

    /** Replaces a child. */
    public void a(Expression previous, Expression now) {
        throw new UnsupportedOperationException("engine-base");
    }

    /** The children. */
    public List<Expression> j() {
        throw new UnsupportedOperationException("engine-base");
    }

    public void setChild(ParseNode child) {
        a(null, (Expression) child);
    }

    public void setContext(Visitor context) throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }

    public void setResultType(DataType type) {
        throw new UnsupportedOperationException("engine-base");
    }

    protected EvalResult negate(EvalResult input) {
        throw new UnsupportedOperationException("engine-base");
    }

    protected EvalResult evaluate(EvalResult input) {
        throw new UnsupportedOperationException("engine-base");
    }

    public boolean isLeaf() {
        throw new UnsupportedOperationException("engine-base");
    }

    public boolean isHidden() {
        throw new UnsupportedOperationException("engine-base");
    }

    public boolean hasSource() {
        throw new UnsupportedOperationException("engine-base");
    }

    public String getSourceName() {
        throw new UnsupportedOperationException("engine-base");
    }
}
