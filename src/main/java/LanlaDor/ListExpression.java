package LanlaDor;

public class ListExpression extends Expression {
    public ExprList<Expression> getElements() {
        throw new UnsupportedOperationException("engine-base");
    }
}
