package LanlaDor;

public class NestedCondition extends Condition {
    public AbstractHandle getOperand() {
        throw new UnsupportedOperationException("engine-base");
    }
}
