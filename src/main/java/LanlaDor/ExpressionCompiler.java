package LanlaDor;

public abstract class ExpressionCompiler {
    protected abstract CompiledExpression compileValueNode(ValueNode node) throws Exception;

    protected abstract CompiledExpression compileFunctionCall(FunctionCall call) throws Exception;

    /** Calls and value nodes by the subclass; any other expression is evaluated on the row. */
    protected CompiledExpression compileExpression(AbstractHandle node) throws Exception {
        if (node instanceof FunctionCall)
            return compileFunctionCall((FunctionCall) node);
        if (node instanceof ValueNode)
            return compileValueNode((ValueNode) node);
        // The node is evaluated afresh on each call against the context's row. Any node that is
        // neither a call nor a value must be an Expression, or the cast throws.
        return context -> new ResultDescriptor(((Expression) node).evaluate(context.getRow()).getValue());
    }
}
