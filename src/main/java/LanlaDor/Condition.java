/*
 * Base of boolean expressions: always a condition of type BOOLEAN, with Java booleans mapped to
 * shared TRUE/FALSE results.
 */
package LanlaDor;

public class Condition extends Expression {
    @Override
    public boolean isCondition() {
        return true;
    }

    @Override
    public DataType getResultType() {
        return DataType.BOOLEAN;
    }

    static EvalResult valueOf(boolean b) {
        return b ? BoolValues.TRUE_VALUE : BoolValues.FALSE_VALUE;
    }
}
