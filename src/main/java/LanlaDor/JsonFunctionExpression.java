package LanlaDor;

import java.util.List;

public class JsonFunctionExpression extends FunctionExpression {
    public JsonFunctionExpression(FunctionCall call, String name, List arguments) {
        super(call, name, arguments);
    }
}
