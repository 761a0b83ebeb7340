package LanlaDor;

/** Rewrites the function calls and predicates of a statement. */
public class ExpressionRewriter {
    protected ColumnRef rewriteScalarFunction(ColumnRef expr) throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }

    protected Predicate rewriteExpression(Predicate expr) throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }
}
