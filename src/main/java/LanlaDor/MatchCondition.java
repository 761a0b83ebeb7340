package LanlaDor;

public class MatchCondition extends Condition {
    public AbstractHandle getExpression() {
        throw new UnsupportedOperationException("engine-base");
    }

    public AbstractHandle getOption() {
        throw new UnsupportedOperationException("engine-base");
    }
}
