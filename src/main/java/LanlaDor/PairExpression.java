/*
 * Holds the two operand handles of an expression, first and second, both fixed at construction.
 */
package LanlaDor;

public class PairExpression extends Expression {
    private final AbstractHandle first;
    private final AbstractHandle second;

    public PairExpression(AbstractHandle first, AbstractHandle second) {
        this.first = first;
        this.second = second;
    }

    public AbstractHandle getFirst() {
        return first;
    }

    public AbstractHandle getSecond() {
        return second;
    }
}
