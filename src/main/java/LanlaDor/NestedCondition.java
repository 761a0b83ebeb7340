/*
 * Wraps one operand handle as a condition; the operand is set once and never replaced.
 */
package LanlaDor;

public class NestedCondition extends Condition {
    private final AbstractHandle operand;

    public NestedCondition(AbstractHandle operand) {
        this.operand = operand;
    }

    public AbstractHandle getOperand() {
        return operand;
    }
}
