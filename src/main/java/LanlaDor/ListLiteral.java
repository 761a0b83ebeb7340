/*
 * An expression node holding a fixed array of item expressions given at construction.
 */
package LanlaDor;

public class ListLiteral extends Expression {
    private final Expression[] items;

    public ListLiteral(Expression[] items) {
        this.items = items;
    }

    public Expression[] getItems() {
        return items;
    }
}
