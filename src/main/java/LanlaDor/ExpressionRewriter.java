package LanlaDor;

/** Rewrites the function calls and predicates of a statement. */
public class ExpressionRewriter {
    /** Rewrites the select items, the WHERE condition and the ORDER BY keys in place. */
    public void rewrite(SelectStatement query) throws Exception {
        ColumnRef[] items = query.getColumns();
        // Every select item stays a ColumnRef; only calls have arguments to rewrite.
        for (int i = 0; i < items.length; i++)
            items[i] = rewriteScalarFunction(items[i]);
        if (query.where != null)
            query.where = (Condition) rewrite(query.where);
        for (int i = 0; i < query.orderBy.size(); i++)
            query.orderBy.set(i, rewrite(query.orderBy.get(i)));
    }

    protected Expression rewrite(Expression expr) throws Exception {
        if (expr instanceof Predicate)
            return rewriteExpression((Predicate) expr);
        if (expr instanceof ColumnRef)
            return rewriteScalarFunction((ColumnRef) expr);
        if (expr instanceof UnaryCondition)
            ((UnaryCondition) expr).setOperand(rewrite((Expression) ((UnaryCondition) expr).getOperand()));
        if (expr instanceof ListLiteral) {
            Expression[] items = ((ListLiteral) expr).getItems();
            for (int i = 0; i < items.length; i++)
                items[i] = rewrite(items[i]);
        }
        // UnaryCondition and ListLiteral are rewritten in place. Every other node, and these two
        // as well, is returned as it was given.
        return expr;
    }

    /** Rewrites the arguments of a call. */
    protected ColumnRef rewriteScalarFunction(ColumnRef expr) throws Exception {
        if (expr instanceof FunctionCall) {
            ExprList<Expression> args = ((FunctionCall) expr).getArgs();
            for (int i = 0; i < args.size(); i++)
                args.set(i, rewrite(args.get(i)));
        }
        return expr;
    }

    /** Rewrites both sides of a comparison or of an AND / OR. */
    protected Predicate rewriteExpression(Predicate expr) throws Exception {
        // Both sides are replaced in place. Subclasses override these hooks to swap nodes, while
        // the base returns each node unchanged.
        expr.left = rewrite(expr.left);
        expr.right = rewrite(expr.right);
        return expr;
    }
}
