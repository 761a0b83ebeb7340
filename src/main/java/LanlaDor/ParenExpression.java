package LanlaDor;

public class ParenExpression extends Expression {
    public AbstractHandle getContent() {
        throw new UnsupportedOperationException("engine-base");
    }
}
