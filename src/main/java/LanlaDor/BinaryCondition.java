package LanlaDor;

public class BinaryCondition extends Condition {
    public AbstractHandle getLeft() {
        throw new UnsupportedOperationException("engine-base");
    }

    public AbstractHandle getRight() {
        throw new UnsupportedOperationException("engine-base");
    }
}
