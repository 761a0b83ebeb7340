package LanlaDor;

/** The row a compiled expression is evaluated on. */
public class EvaluationContext {
    private final EvalContext row;

    public EvaluationContext(EvalContext row) {
        this.row = row;
    }

    /**
     * The row whose column values the compiled expression reads.
     */
    public EvalContext getRow() {
        return row;
    }
}
