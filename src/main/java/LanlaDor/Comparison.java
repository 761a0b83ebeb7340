package LanlaDor;

public class Comparison extends Predicate {
    public Comparison(Expression left, CompareOp operator, int mode, Expression right, Object hint) {
        throw new UnsupportedOperationException("engine-base");
    }

    @Override
    public Expression getLeft() {
        throw new UnsupportedOperationException("engine-base");
    }

    @Override
    public Expression getRight() {
        throw new UnsupportedOperationException("engine-base");
    }

    public CompareOp getOperator() {
        throw new UnsupportedOperationException("engine-base");
    }

    public int getMode() {
        throw new UnsupportedOperationException("engine-base");
    }

    public Object getHint() {
        throw new UnsupportedOperationException("engine-base");
    }
}
