/*
 * Holds a comparison built from handles: left and right operands, the operator as text, and an
 * expression handle, all set once at construction and read back through getters.
 */
package LanlaDor;

public class ComparisonCondition extends Condition {
    private final AbstractHandle left;
    private final String operator;
    private final AbstractHandle right;
    private final AbstractHandle expression;

    public ComparisonCondition(AbstractHandle left, String operator, AbstractHandle right, AbstractHandle expression) {
        this.left = left;
        this.operator = operator;
        this.right = right;
        this.expression = expression;
    }

    public AbstractHandle getLeft() {
        return left;
    }

    public AbstractHandle getRight() {
        return right;
    }

    public String getOperator() {
        return operator;
    }

    public AbstractHandle getExpression() {
        return expression;
    }
}
