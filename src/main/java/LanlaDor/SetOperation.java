package LanlaDor;

public class SetOperation extends QueryExpression {
    public AbstractHandle getLeft() {
        throw new UnsupportedOperationException("engine-base");
    }

    public AbstractHandle getRight() {
        throw new UnsupportedOperationException("engine-base");
    }
}
