package LanlaDor;

/** A select item or operand that names a value: a column, a function call, a cast... */
public class ColumnRef extends Expression {
    public String getName() {
        throw new UnsupportedOperationException("engine-base");
    }

    public String getAlias() {
        throw new UnsupportedOperationException("engine-base");
    }

    public AbstractHandle getInner() {
        throw new UnsupportedOperationException("engine-base");
    }
}
