/*
 * Compiles a function call by looking its name up in FunctionRegistry.FUNCTION_NAMES and compiling
 * each argument in order with compileExpression. The five JSON names become a
 * JsonFunctionExpression and any other registered name becomes a FunctionExpression. Unregistered
 * names yield a DummyFunction, whose evaluation returns a fixed column descriptor.
 */
package LanlaDor;

import java.util.ArrayList;
import java.util.List;

class JsonFunctionFactory extends ExpressionCompiler {

    @Override
    protected CompiledExpression compileValueNode(ValueNode arg) throws Exception {
        return null;
    }

    @Override
    protected CompiledExpression compileFunctionCall(FunctionCall f) throws Exception {
        String fn = f.getName();
        ArgumentList args = f.getArguments();
        for (int i = 0; i < FunctionRegistry.FUNCTION_NAMES.length; i++) {
            if (StringUtil.isEqual(FunctionRegistry.FUNCTION_NAMES[i], fn)) {
                List items = new ArrayList(args.size());
                for (int j = 0; j < args.size(); j++) {
                    items.add(compileExpression(args.get(j)));
                }
                // A JSON name reaches this check only if the registry also lists it.
                if (StringUtil.isEqual("JSON_EXTRACT", fn) ||
                        StringUtil.isEqual("JSON_COUNT", fn) ||
                        StringUtil.isEqual("JSON_SUM", fn) ||
                        StringUtil.isEqual("JSON_MIN", fn) ||
                        StringUtil.isEqual("JSON_MAX", fn))
                    return new JsonFunctionExpression(f, fn, items);
                return new FunctionExpression(f, FunctionRegistry.FUNCTION_NAMES[i], items);
            }
        }
        return new DummyFunction();
    }

    class DummyFunction extends FunctionExpression {
        public DummyFunction() {
            super(null, null, null);
        }

        @Override
        public ResultDescriptor evaluate(EvaluationContext par) throws Exception {
            return new ColumnDescriptor("Dummy", 0, 0, 0);
        }
    }

}
