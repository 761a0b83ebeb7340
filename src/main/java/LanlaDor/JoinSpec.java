/*
 * Holds a join's condition and its target, both set at construction and only read back afterwards.
 */
package LanlaDor;

public class JoinSpec {
    private final AbstractHandle condition;
    private final AbstractHandle target;

    public JoinSpec(AbstractHandle condition, AbstractHandle target) {
        this.condition = condition;
        this.target = target;
    }

    public AbstractHandle getCondition() {
        return condition;
    }

    public AbstractHandle getTarget() {
        return target;
    }
}
