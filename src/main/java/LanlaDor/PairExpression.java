package LanlaDor;

public class PairExpression extends Expression {
    public AbstractHandle getFirst() {
        throw new UnsupportedOperationException("engine-base");
    }

    public AbstractHandle getSecond() {
        throw new UnsupportedOperationException("engine-base");
    }
}
