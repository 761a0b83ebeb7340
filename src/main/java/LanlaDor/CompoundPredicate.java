package LanlaDor;

/** AND / OR of two conditions, three-valued. */
public class CompoundPredicate extends Predicate {
    private final LogicOp operator;

    /**
     * left and right are fields inherited from Predicate; only the operator is stored here.
     */
    public CompoundPredicate(Condition left, LogicOp operator, Condition right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public LogicOp getOperator() {
        return operator;
    }

    @Override
    protected EvalResult compute(EvalContext context) throws Exception {
        // FALSE decides an AND and TRUE an OR; otherwise NULL wins over the other value.
        Boolean decisive = operator == LogicOp.Or;
        // A deciding left value returns at once and the right side is never evaluated.
        EvalResult l = left.evaluate(context);
        if (decisive.equals(l.getValue()))
            return l;
        EvalResult r = right.evaluate(context);
        // If neither side decides, a NULL right side gives NULL; otherwise l, which is then NULL
        // or the non-deciding value.
        return decisive.equals(r.getValue()) || r.isNull() ? r : l;
    }
}
