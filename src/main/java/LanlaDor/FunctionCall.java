/*
 * A parsed function call with a name, an optional alias, its arguments and flags. Evaluating it
 * compiles the call through JsonFunctionFactory on first use, keeps the compiled form, and runs
 * that form on each row wrapped in an EvaluationContext.
 */
package LanlaDor;

public class FunctionCall extends ColumnRef {
    /** Flag bit of an aggregate call; every other call is scalar. */
    public static final int AGGREGATE = 1;
    private final ArgumentList args = new ArgumentList();
    private final int flags;
    private CompiledExpression compiled;

    public FunctionCall(String name, String alias, ExprList<Expression> args, int flags) {
        this.name = name;
        this.alias = alias;
        // A null list leaves the call without arguments; otherwise the elements are copied, so
        // later changes to the given list do not reach the call.
        if (args != null)
            this.args.addAll(args);
        this.flags = flags;
    }

    public FunctionCall(String name, ExprList args) {
        this(name, null, args, 0);
    }

    public boolean isScalar() {
        return (flags & AGGREGATE) == 0;
    }

    public ExprList<Expression> getArgs() {
        return args;
    }

    public ArgumentList getArguments() {
        return args;
    }

    public int getFlags() {
        return flags;
    }

    @Override
    protected EvalResult compute(EvalContext context) throws Exception {
        // Compiled on the first evaluation and reused for every later row.
        if (compiled == null)
            compiled = new JsonFunctionFactory().compileFunctionCall(this);
        return new EvalResult(compiled.evaluate(new EvaluationContext(context)).getValue());
    }
}
