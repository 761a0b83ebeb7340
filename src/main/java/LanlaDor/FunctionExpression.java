package LanlaDor;

import java.util.List;

public class FunctionExpression implements CompiledExpression {
    public FunctionExpression(FunctionCall call, String name, List arguments) {
        throw new UnsupportedOperationException("engine-base");
    }

    public ResultDescriptor evaluate(EvaluationContext context) throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }
}
