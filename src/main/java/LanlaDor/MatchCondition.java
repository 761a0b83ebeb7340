/*
 * A condition node pairing a matched expression with an option handle; both are fixed at
 * construction and only read back through getters.
 */
package LanlaDor;

public class MatchCondition extends Condition {
    private final AbstractHandle expression;
    private final AbstractHandle option;

    public MatchCondition(AbstractHandle expression, AbstractHandle option) {
        this.expression = expression;
        this.option = option;
    }

    public AbstractHandle getExpression() {
        return expression;
    }

    public AbstractHandle getOption() {
        return option;
    }
}
