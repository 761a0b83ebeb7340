/*
 * An expression node that holds a list of element expressions, set once at construction and read
 * back unchanged.
 */
package LanlaDor;

public class ListExpression extends Expression {
    private final ExprList<Expression> elements;

    public ListExpression(ExprList<Expression> elements) {
        this.elements = elements;
    }

    public ExprList<Expression> getElements() {
        return elements;
    }
}
