package LanlaDor;

public class FunctionCall extends ColumnRef {
    public FunctionCall(String name, String alias, ExprList<Expression> args, int flags) {
        throw new UnsupportedOperationException("engine-base");
    }

    public FunctionCall(String name, ExprList args) {
        throw new UnsupportedOperationException("engine-base");
    }

    public boolean isScalar() {
        throw new UnsupportedOperationException("engine-base");
    }

    public ExprList<Expression> getArgs() {
        throw new UnsupportedOperationException("engine-base");
    }

    public ArgumentList getArguments() {
        throw new UnsupportedOperationException("engine-base");
    }

    public int getFlags() {
        throw new UnsupportedOperationException("engine-base");
    }
}
