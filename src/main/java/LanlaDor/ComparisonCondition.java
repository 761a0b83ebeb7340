package LanlaDor;

public class ComparisonCondition extends Condition {
    public AbstractHandle getLeft() {
        throw new UnsupportedOperationException("engine-base");
    }

    public AbstractHandle getRight() {
        throw new UnsupportedOperationException("engine-base");
    }

    public String getOperator() {
        throw new UnsupportedOperationException("engine-base");
    }

    public AbstractHandle getExpression() {
        throw new UnsupportedOperationException("engine-base");
    }
}
