/*
 * Wraps a delegate expression under the name NOT and inverts its boolean result, keeping null as
 * null. setContext must run before evaluation, because it stores the visitor that negate passes to
 * compareTo and copies the delegate's result type.
 */
package LanlaDor;

public class NotExpression extends DelegatingNode implements SourceAware, ExprFactory {
    private boolean negated;
    private ParseNode operand;
    private SourceInfo source;
    private Visitor context;

    public NotExpression(ParseNode child, ExprFactory internalExpression, SourceInfo source, boolean negated) {
        super("NOT", internalExpression);
        this.negated = negated;
        setChild(child);
        this.operand = child;
        this.source = source;
    }

    @Override
    public SourceInfo getSource() {
        return source;
    }

    @Override
    public void setContext(Visitor context) throws Exception {
        super.setContext(context);
        this.context = context;
        ExprFactory factory = getDelegate();
        if (factory != null) {
            setResultType(factory.getResultType());
        }
    }

    @Override
    protected EvalResult negate(EvalResult input) {
        // A null input stays null rather than becoming true or false.
        if (input.isNull()) {
            return BoolValues.NULL_VALUE;
        }
        // Only a value comparing equal to TRUE becomes FALSE. Every other non-null value, FALSE
        // included, becomes TRUE.
        if (input.compareTo(BoolValues.TRUE_VALUE, context) == 0) {
            return BoolValues.FALSE_VALUE;
        }
        return BoolValues.TRUE_VALUE;
    }

    @Override
    public boolean isLeaf() {
        return super.isLeaf();
    }

    @Override
    public boolean isHidden() {
        // A negated node is hidden even when the base class would show it.
        return super.isHidden() || negated;
    }

    @Override
    public boolean hasSource() {
        return source != null || super.hasSource();
    }

    @Override
    public String getSourceName() {
        // Returns null when there is no source or when its table is missing.
        return source == null ? null : source.getTable() == null ? null : source.getTable().getName();
    }

    @Override
    protected EvalResult evaluate(EvalResult left) {
        return this.negate(left);
    }
}
