package LanlaDor;

public abstract class ExpressionCompiler {
    protected abstract CompiledExpression compileValueNode(ValueNode node) throws Exception;

    protected abstract CompiledExpression compileFunctionCall(FunctionCall call) throws Exception;

    protected CompiledExpression compileExpression(AbstractHandle node) throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }
}
