package LanlaDor;

/** A select item or operand that names a value: a column, a function call, a cast... */
public class ColumnRef extends Expression {
    protected String name;
    protected String alias;

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    /** The operand of a cast or nested node; none here. */
    public AbstractHandle getInner() {
        // Null means a plain name has no operand.
        return null;
    }

    @Override
    public String getLabel() {
        // The label is the name, never the alias.
        return name;
    }
}
