/*
 * Evaluates SQL NOT by handing each evaluation to a NotExpression built once in the constructor,
 * and keeps its own operand in step with that NotExpression's child.
 */
package LanlaDor;

/** SQL NOT: evaluated through a NotExpression over the operand. */
public class UnaryCondition extends Condition {
    private Expression operand;
    private final NotExpression not;

    public UnaryCondition(Expression operand, SourceInfo source) {
        this.operand = operand;
        not = new NotExpression(operand, operand, source, false);
    }

    public AbstractHandle getOperand() {
        return operand;
    }

    /**
     * replaceChild must run first, because it finds the old child through this.operand, which
     * would be lost once overwritten.
     */
    void setOperand(Expression operand) {
        not.replaceChild(this.operand, operand);
        this.operand = operand;
    }

    @Override
    protected EvalResult compute(EvalContext context) throws Exception {
        return not.evaluate(context);
    }
}
