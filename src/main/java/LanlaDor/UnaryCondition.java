package LanlaDor;

public class UnaryCondition extends Condition {
    public AbstractHandle getOperand() {
        throw new UnsupportedOperationException("engine-base");
    }
}
